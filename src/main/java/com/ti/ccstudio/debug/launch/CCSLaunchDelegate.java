/*
 * Both modes first reject a configuration without a *.ccxml file and, for an existing project,
 * show the ULP advisor. Debug mode sets the ApplicationService on the launch before initializing
 * it, so a failure can terminate the launch and shut the service down. Run mode checks the build
 * first, then configures a new application and loads the program on each chosen core. If every
 * load succeeds, it starts the cores and schedules a hidden job that terminates the launch once no
 * core runs. Errors end the launch before a CoreException is thrown.
 */
package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.internal.ui.program.load.options.BuildBeforeLoadCheck;
import com.ti.ccstudio.debug.server.DebugEngineFactory;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.ui.launch.ULPAdvisorPopup;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.IDspUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Launches a target configuration. Debug mode starts a DSF session whose ApplicationService
 * configures the server from the *.ccxml file. Run mode configures the target, loads the program on
 * the cores of the project's ISA, runs it, and ends the launch once the cores halt.
 */
public class CCSLaunchDelegate extends LaunchConfigurationDelegate {

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) {
		// Every launch is a CCSLaunch with no source locator; launch() depends on this when it
		// casts.
		return new CCSLaunch(configuration, mode, null);
	}

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		// Returning false stops the platform from building; run mode applies its own
		// BuildBeforeLoadCheck instead.
		return false;
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		CCSLaunch l = (CCSLaunch) launch;
		String ccxml = l.getTargetConfigFile();
		// A missing or empty *.ccxml path fails before any session or server work starts.
		if (ccxml == null || ccxml.isEmpty())
			throw error("The launch configuration names no target configuration file."); //$NON-NLS-1$
		String projectName = configuration.getAttribute(CCSLaunchConfigWorkingCopy.ATTR_PROJECT, ""); //$NON-NLS-1$
		// An empty project name gives no project; a named project that does not exist is passed on
		// and filtered out later by the exists checks.
		IProject project = projectName.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (project != null && project.exists())
			ULPAdvisorPopup.showIfNecessary(project);
		// Only run mode flashes; any other mode, including debug, starts a debug session.
		if (ILaunchManager.RUN_MODE.equals(mode))
			flash(l, ccxml, configuration.getAttribute(CCSLaunchConfigWorkingCopy.ATTR_PROGRAM, ""), project, monitor); //$NON-NLS-1$
		else
			debug(l, ccxml, monitor);
	}

	private void debug(CCSLaunch launch, String ccxml, IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Configuring " + ccxml); //$NON-NLS-1$
		DsfSession session = DsfSession.startSession(new DsfExecutor("Debug session " //$NON-NLS-1$
				+ launch.getLaunchConfiguration().getName()), CCSDebugPlugin.PLUGIN_ID);
		ApplicationService service = new ApplicationService(session, launch);
		// Set before initialize so that terminate, called on failure, can shut this service down.
		launch.setApplicationService(service);
		String error = service.initialize(ccxml);
		// initialize returns an error message, or null on success.
		if (error != null) {
			launch.terminate();
			throw error(error);
		}
	}

	private void flash(final CCSLaunch launch, String ccxml, String program, IProject project, IProgressMonitor monitor)
			throws CoreException {
		if (program.isEmpty())
			throw error("The launch configuration names no program."); //$NON-NLS-1$
		// A cancelled save, or a declined load after build errors, ends the launch quietly without
		// an error.
		if (!new BuildBeforeLoadCheck(program).saveAndBuildIfNeeded()) {
			launch.terminate();
			return;
		}
		IApplication app = DebugEngineFactory.getInstance().createApplication();
		// Registered before configure so that terminate can deconfigure the application if a later
		// step fails.
		launch.setRunApplication(app);
		app.onMessageDialog().addIObjectEventListener(CCSDebugPlugin::showDialog);
		monitor.subTask("Connecting to " + ccxml); //$NON-NLS-1$
		CompletableFuture<IApplication.InitializationException> answer = new CompletableFuture<>();
		// configure answers through a callback; join blocks the launching thread until it comes,
		// and a null answer means success.
		app.configure(ccxml, answer::complete);
		String error = answer.join() == null ? null : answer.join().getMessage();
		final List<IDspUser> cores = new ArrayList<IDspUser>();
		if (error == null) {
			cores.addAll(coresFor(app, project));
			// Every core gets the load even after a failure, but only the first error is kept; an
			// empty answer means success, so a second core answering "X" gives "<its full path>:
			// X".
			for (IDspUser core : cores) {
				monitor.subTask("Loading " + program + " on " + core.getTask().getFullPathName()); //$NON-NLS-1$ //$NON-NLS-2$
				CompletableFuture<String> loaded = new CompletableFuture<>();
				core.getTask().getSymbolManager().requestProgramLoad(program, loaded::complete);
				if (error == null && !loaded.join().isEmpty())
					error = core.getTask().getFullPathName() + ": " + loaded.join(); //$NON-NLS-1$
			}
		}
		// Any error terminates the launch, deconfiguring the run application, before the exception
		// is thrown.
		if (error != null) {
			launch.terminate();
			throw error(error);
		}
		// Cores start only after all loads have succeeded.
		for (IDspUser core : cores)
			core.run();
		Job running = new Job("Running " + program) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor m) {
				// Polls every 200 ms and stops when the launch is terminated, the job is
				// cancelled, the thread is interrupted, or no core is still running; with an empty
				// core list it stops at once.
				while (!launch.isTerminated() && !m.isCanceled() && cores.stream().anyMatch(IDspUser::isRunning)) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						break;
					}
				}
				launch.terminate();
				return Status.OK_STATUS;
			}
		};
		// A system job, so it is not shown in the progress UI.
		running.setSystem(true);
		running.schedule();
	}

	/** The cores of the project's ISA; the first core when none matches or there is no project. */
	private static List<IDspUser> coresFor(IApplication app, IProject project) {
		List<IDspUser> cores = new ArrayList<IDspUser>();
		// With no existing project, isa stays null, no core matches, and the fallback below picks
		// the first core.
		ISAFamily isa = project == null || !project.exists() ? null : ProjectCoreUtils.getISAFamily(project);
		for (IDspUser u : app.getDspUsers())
			if (isa != null && isa.getNameForDebugger().equalsIgnoreCase(u.getTask().getISA()))
				cores.add(u);
		// The first core is the fallback; an application with no cores yields an empty list.
		if (cores.isEmpty() && app.getDspUsers().length > 0)
			cores.add(app.getDspUsers()[0]);
		return cores;
	}

	private static CoreException error(String message) {
		// Wraps the message in an ERROR status under the plug-in id, for the launch framework to
		// report.
		return new CoreException(new Status(IStatus.ERROR, CCSDebugPlugin.PLUGIN_ID, message));
	}
}
