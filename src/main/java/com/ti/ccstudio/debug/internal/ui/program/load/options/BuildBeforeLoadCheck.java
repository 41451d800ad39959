package com.ti.ccstudio.debug.internal.ui.program.load.options;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.commands.FlashDropDown;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * With the "Build Project Before Load" preference on, saves the dirty editors and builds the
 * workspace project that holds the program before it is loaded. Meant for background threads.
 */
public class BuildBeforeLoadCheck
{
    private final String fPath;

    public BuildBeforeLoadCheck(String path)
    {
        fPath = path;
    }

    /**
     * Returns false when the load must not go on: the user cancelled the save, or the build failed
     * and the user chose not to load anyway.
     */
    public boolean saveAndBuildIfNeeded()
    {
        if (!CCSDebugUIPlugin.getDefault().getPreferenceStore().getBoolean(FlashDropDown.PREF__BUILD_BEFORE_LOAD))
            return true;

        IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new File(fPath).toURI());
        if (files.length == 0 || !files[0].getProject().isAccessible())
            return true;
        final IProject project = files[0].getProject();

        final boolean[] ok = { true };
        Display display = PlatformUI.getWorkbench().getDisplay();
        display.syncExec(() -> ok[0] = IDE.saveAllEditors(new IResource[] { project }, true));
        if (!ok[0])
            return false;

        try
        {
            project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new NullProgressMonitor());
            if (project.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR)
                return true;
        }
        catch (CoreException e)
        {
            CCSDebugUIPlugin.log(e);
        }
        display.syncExec(() -> ok[0] = MessageDialog.openQuestion(display.getActiveShell(), "Build Project Before Load",
            NLS.bind("Project ''{0}'' has build errors. Load the program anyway?", project.getName())));
        return ok[0];
    }
}
