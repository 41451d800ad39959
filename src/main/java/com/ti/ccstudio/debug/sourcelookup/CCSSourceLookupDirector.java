/*
 * Builds the source lookup path of a launch from its project attribute, and tells whether a file
 * location lies under that path. contains only walks the containers already set, such as those
 * initializeDefaults puts in place.
 */
package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ContainerSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

/**
 * The source locator of the debugger's launches: the launch's project, or the whole workspace when
 * the launch names no project.
 */
public class CCSSourceLookupDirector extends AbstractSourceLookupDirector {
	public static final String ID = "com.ti.ccstudio.debug.sourceLocator"; //$NON-NLS-1$

	@Override
	public void initializeParticipants() {
	}

	@Override
	public void initializeDefaults(ILaunchConfiguration configuration) throws CoreException {
		// Drops the containers and participants of any earlier configuration before the new ones
		// are set.
		dispose();
		setLaunchConfiguration(configuration);
		String name = configuration.getAttribute(CCSLaunchConfigWorkingCopy.ATTR_PROJECT, ""); //$NON-NLS-1$
		// getProject returns a handle even for a name with no project, so the exists check below
		// decides. A missing project falls back to the whole workspace.
		IProject project = name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		setSourceContainers(new ISourceContainer[] { project != null && project.exists()
				? new ProjectSourceContainer(project, true) : new WorkspaceSourceContainer() });
		initializeParticipants();
	}

	/** True when the file, given by its location, lies in one of the source containers. */
	public boolean contains(String file) {
		IPath path = IPath.fromOSString(file);
		for (ISourceContainer c : getSourceContainers()) {
			// ProjectSourceContainer is a ContainerSourceContainer, so both kinds give their
			// folder's location; other kinds give null and are skipped. Example: a root at /ws and
			// the file /ws/p/a.c gives true.
			IPath location = c instanceof ContainerSourceContainer ? ((ContainerSourceContainer) c).getContainer().getLocation()
					: c instanceof WorkspaceSourceContainer ? ResourcesPlugin.getWorkspace().getRoot().getLocation() : null;
			if (location != null && location.isPrefixOf(path))
				return true;
		}
		return false;
	}
}
