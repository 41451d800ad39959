#!/bin/bash
# Builds the plug-in and its stand-ins, assembles the Eclipse IDE from Maven Central and starts it.
#   ./ide.sh [workspace]   start the IDE with both bundles (workspace defaults to ide/target/workspace)
#   ./ide.sh test [NAME]   run the tests (those whose class name contains NAME) inside the workbench;
#                          prints "N passed, N failed" and exits non-zero on a failure
# It needs a display: under Xvfb, run it as  xvfb-run -a ./ide.sh ...
set -e
cd "$(dirname "$0")"
top=$PWD
mvn -q -B package
plugins=$top/ide/target/plugins
wrapped=$top/ide/target/wrapped
mkdir -p "$wrapped"

# Jars without a usable OSGi manifest get one: name, version, all their packages, and dynamic imports.
wrap() { # jar-prefix symbolic-name version
  local jar out tmp pkgs
  jar=$(ls "$plugins"/$1-[0-9]*.jar)
  out=$wrapped/$2_$3.jar
  [ -f "$out" ] && return
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$jar" && rm -f META-INF/MANIFEST.MF)
  pkgs=$(cd "$tmp" && find . -name '*.class' | sed 's|^\./||;s|/[^/]*$||' | sort -u | tr / . | sed "s/\$/;version=\"$3\"/" | paste -sd,)
  { echo "Bundle-ManifestVersion: 2"; echo "Bundle-SymbolicName: $2"; echo "Bundle-Version: $3"
    echo "Export-Package: $pkgs" | fold -w 70 | sed '2,$s/^/ /'; echo "DynamicImport-Package: *"; } > "$tmp.mf"
  jar cfm "$out" "$tmp.mf" -C "$tmp" .
  rm -rf "$tmp" "$tmp.mf"
}
wrap batik-css org.apache.batik.css 1.17.0
wrap batik-util org.apache.batik.util 1.17.0
wrap batik-i18n org.apache.batik.i18n 1.17.0
wrap batik-constants org.apache.batik.constants 1.17.0
wrap xmlgraphics-commons org.apache.xmlgraphics 2.9.0
wrap xml-apis-ext org.w3c.css.sac 1.3.0
wrap commons-jxpath org.apache.commons.jxpath 1.3.0

conf=$top/ide/target/configuration
rm -rf "$conf"; mkdir -p "$conf"
bundles=()
for j in "$plugins"/*.jar "$wrapped"/*.jar; do
  n=$(basename "$j")
  case $n in
    org.eclipse.osgi-[0-9]*|osgi.annotation-*|org.eclipse.equinox.launcher-*|batik-*|xmlgraphics-*|xml-apis-ext-*|commons-jxpath-*) continue;;
    *-tests.jar) [ "$1" = test ] || continue;;
  esac
  case $n in
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start;;
    org.eclipse.core.runtime-*) s=@start;;
    *) s=;;
  esac
  bundles+=("reference:file:$j$s")
done
{ echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"; } > "$conf/config.ini"

if [ "$1" = test ]; then data=$top/ide/target/test-workspace; rm -rf "$data"; run="timeout 1800"; props=-Dtests=$2
else data=${1:-$top/ide/target/workspace}; fi
exec $run java $props -Dosgi.framework=file:"$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar)" -Dosgi.install.area="$top/ide/target" \
  -jar "$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar)" -configuration "$conf" -consoleLog -clean -data "$data"
