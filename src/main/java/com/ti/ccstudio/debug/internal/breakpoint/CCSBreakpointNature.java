/*
 * Project nature that marks a project by its ID; configure and deconfigure are empty, so adding or
 * removing the nature does nothing else.
 */
package com.ti.ccstudio.debug.internal.breakpoint;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Project nature marking a project whose breakpoints are the debugger's breakpoints.
 */
public class CCSBreakpointNature implements IProjectNature {
    public static final String NATURE_ID = "com.ti.ccstudio.debug.CCSBreakpointNature"; //$NON-NLS-1$

    private IProject fProject;

    /**
     * Reports false instead of passing on the CoreException that hasNature can throw, so callers
     * get a plain yes or no.
     */
    public static boolean hasCCSBreakpointNature(IProject project) {
        try {
            return project.hasNature(NATURE_ID);
        } catch (CoreException e) {
            return false;
        }
    }

    public void configure() throws CoreException {
    }

    public void deconfigure() throws CoreException {
    }

    public IProject getProject() {
        return fProject;
    }

    public void setProject(IProject project) {
        fProject = project;
    }
}
