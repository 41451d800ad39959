/* Stand-in for CDT's IBuildObject: an element of a managed-build model with an id and a name. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
	String getId();

	String getName();
}
