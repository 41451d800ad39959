/* Stand-in for CDT's MakeBuilder: only the id under which the make builder sits in a project's build spec. */
package org.eclipse.cdt.make.core;

public class MakeBuilder {
	public static final String BUILDER_ID = "org.eclipse.cdt.make.core.makeBuilder";
}
