/*
 * Turns a target configuration, or a project's program, into a saved launch configuration and
 * starts it. The public entry points pick the *.ccxml path. The private launch checks that path
 * and has findOrCreate reuse a configuration whose target file, project and program all match, or
 * save a new one. It then starts the configuration on the UI thread and shows any failure in an
 * error dialog.
 */
package com.ti.ccstudio.debug.ui.launch;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.system.setup.internal.ITargetConfigurationFile;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/** Launches target configurations, and programs of projects, through launch configurations of the debugger. */
public class CCSLauncher {

	/** The target configuration file when the selection holds exactly that one element, else null. */
	public static ITargetConfigurationFile getTargetConfigurationFile(ISelection selection) {
		// A multi-element or non-structured selection gives null, as does an element that cannot
		// adapt.
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1)
			return Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), ITargetConfigurationFile.class);
		return null;
	}

	/** Starts a debug session on the target configuration. */
	public static void launch(ITargetConfigurationFile targetConfigFile) {
		IFile file = targetConfigFile.getFile();
		// A null program picks the target-configuration launch type rather than the program type.
		launch(file.getProject(), file.getLocation(), null, ILaunchManager.DEBUG_MODE);
	}

	/** Launches the program on the project's target configuration: the project's first *.ccxml, else the workspace's. */
	public static void launch(IProject project, String path, String mode) {
		IPath ccxml = null;
		// Only the first match is kept; the null check skips later files of the same project.
		for (IFile f : TargetConfigurationManager.INSTANCE.getConfigurationFiles())
			if (ccxml == null && f.getProject().equals(project))
				ccxml = f.getLocation();
		launch(project, ccxml != null ? ccxml : TargetConfigurationManager.INSTANCE.getDefaultConfigFile(), path, mode);
	}

	private static void launch(IProject project, IPath ccxml, String program, String mode) {
		try {
			// The missing-file error is raised here so that it reaches the same error dialog as a
			// CoreException.
			if (ccxml == null || ccxml.isEmpty())
				throw new IllegalArgumentException("There is no target configuration file (*.ccxml) in the workspace."); //$NON-NLS-1$
			ILaunchConfiguration config = findOrCreate(project, ccxml.toOSString(), program);
			// The launch itself is queued to run later on the UI thread.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> DebugUITools.launch(config, mode));
		} catch (CoreException | IllegalArgumentException e) {
			CCSDebugPlugin.getDefault().getDebugUIDelegate().openError("Launch", e.getMessage()); //$NON-NLS-1$
		}
	}

	/** The launch configuration with these attributes, made and saved if there is none. */
	private static ILaunchConfiguration findOrCreate(IProject project, String ccxml, String program) throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(
				program == null ? CCSLaunchConfigWorkingCopy.TYPE_ID : CCSLaunchConfigWorkingCopy.PROGRAM_TYPE_ID);
		String projectName = project == null ? "" : project.getName(); //$NON-NLS-1$
		// Reuse needs the target file, project name and program to be equal. String.valueOf turns
		// a null program into "null", the same text that a configuration without a program
		// attribute reads.
		for (ILaunchConfiguration c : manager.getLaunchConfigurations(type))
			if (ccxml.equals(c.getAttribute(CCSLaunchConfigWorkingCopy.ATTR_TARGET_CONFIG_FILE, "")) //$NON-NLS-1$
					&& projectName.equals(c.getAttribute(CCSLaunchConfigWorkingCopy.ATTR_PROJECT, "")) //$NON-NLS-1$
					&& String.valueOf(program).equals(c.getAttribute(CCSLaunchConfigWorkingCopy.ATTR_PROGRAM, "null"))) //$NON-NLS-1$
				return c;
		// A target launch is named after the file without its extension, so "/boards/a.ccxml"
		// gives "a". A program launch uses "project file", such as "demo app.out".
		String name = program == null ? IPath.fromOSString(ccxml).removeFileExtension().lastSegment()
				: projectName + " " + IPath.fromOSString(program).lastSegment(); //$NON-NLS-1$
		// generateLaunchConfigurationName makes the name unique among the existing configurations.
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(name));
		CCSLaunchConfigWorkingCopy ccs = new CCSLaunchConfigWorkingCopy(wc);
		ccs.setTargetConfigFile(ccxml);
		ccs.setProject(projectName);
		if (program != null)
			ccs.setProgram(program);
		// Mapping the configuration to a resource is skipped when there is no project.
		if (project != null)
			wc.setMappedResources(new IResource[] { project });
		// doSave writes the configuration and returns the saved one.
		return wc.doSave();
	}
}
