/* Stand-in for CDT's IMakeBuilderInfo: the settings of a project's make builder. */
package org.eclipse.cdt.make.core;

public interface IMakeBuilderInfo {
	/** Builder argument holding the error parser ids, separated by ';'. */
	String ERROR_PARSERS = "org.eclipse.cdt.make.core.errorOutputParser";

	String[] getErrorParsers();
}
