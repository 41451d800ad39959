/* Stand-in for CDT's IOptionCategory: a node of the tree in which a tool's options are grouped. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionCategory extends IBuildObject {
	IOptionCategory[] getChildCategories();
}
