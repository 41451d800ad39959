/* Stand-in for CDT's ITool: a build tool (e.g. the compiler) with its options. */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool extends IBuildObject {
	IOption[] getOptions();

	IOptionCategory getTopOptionCategory();
}
