/* Stand-in for CDT's IOption: an option of a build tool. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption extends IBuildObject {
}
