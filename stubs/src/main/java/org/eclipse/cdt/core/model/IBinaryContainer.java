/* Stand-in for CDT's IBinaryContainer: the program files of a project. */
package org.eclipse.cdt.core.model;

public interface IBinaryContainer {
	/** The project's program files (*.out), in all its folders. */
	IBinary[] getBinaries() throws CModelException;
}
