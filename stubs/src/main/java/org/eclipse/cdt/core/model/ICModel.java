/* Stand-in for CDT's ICModel: the root of the C model, the workspace's projects. */
package org.eclipse.cdt.core.model;

public interface ICModel {
	/** The open projects of the workspace. */
	ICProject[] getCProjects() throws CModelException;

	ICProject getCProject(String name);
}
