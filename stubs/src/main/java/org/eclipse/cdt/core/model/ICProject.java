/* Stand-in for CDT's ICProject: a workspace project in the C model. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject {
	IProject getProject();

	IBinaryContainer getBinaryContainer();
}
