/* Stand-in for CDT's IWorkingCopy: the source file open in a C or assembly editor. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

public interface IWorkingCopy {
	IResource getResource();

	ICProject getCProject();
}
