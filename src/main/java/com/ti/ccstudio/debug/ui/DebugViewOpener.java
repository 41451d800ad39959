/*
 * Watches jobs as they finish in the platform job manager. When one is the debug platform's
 * perspective switch job and an active CCS launch is not in run mode, it schedules a UI job that
 * shows the Debug View. Each call to start registers one more listener, and done only filters.
 * openDebugView reads two preference flags: the open flag gates everything, and the activate flag
 * chooses between activating the view and only making it visible. The view is shown from a system
 * UI job so that it runs on the display thread.
 */
package com.ti.ccstudio.debug.ui;

import com.ti.ccstudio.debug.launch.CCSLaunch;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class DebugViewOpener {
	/**
	 * Preference key read by openDebugView; when it is false, nothing is scheduled and the
	 * activate key is never read.
	 */
	public static String PREF__AUTOMATICALLY_OPEN_DEBUG_VIEW = "AUTOMATICALLY_OPEN_DEBUG_VIEW";
	/**
	 * Preference key choosing VIEW_ACTIVATE (true) or VIEW_VISIBLE (false) when the view is shown.
	 */
	public static String PREF__AUTOMATICALLY_ACTIVATE_DEBUG_VIEW = "AUTOMATICALLY_ACTIVATE_DEBUG_VIEW";
	
	/**
	 * Shared instance; it holds no state of its own, and the listener is created in start.
	 */
	public static final DebugViewOpener INSTANCE = new DebugViewOpener();
	
	private static final String PERSPECTIVE_SWITCH_JOB_NAME = "Perspective Switch Job";
	private static final String DEBUG_VIEW_ID = "org.eclipse.debug.ui.DebugView";
	private static final String OPEN_DEBUG_VIEW_JOB_NAME = "Openning Debug View";
	
	public void start(){
		JobChangeListener jl = new JobChangeListener();
		Job.getJobManager().addJobChangeListener(jl);
	}

	class JobChangeListener implements IJobChangeListener{

		@Override
		public void aboutToRun(IJobChangeEvent event) {
		}

		@Override
		public void awake(IJobChangeEvent event) {
		}

		@Override
		public void done(IJobChangeEvent jobEvent) {
			// Only decide here whether the Debug View should be opened after a
			// debug perspective switch; the opening itself is done by a
			// separately scheduled UI job.
			
			Job job = jobEvent.getJob();
			String name = job.getName();
			// The cheap name check comes first, so most finished jobs return here.
			if (!PERSPECTIVE_SWITCH_JOB_NAME.equals(name))
				return;
			
			// Class.toString yields "class " followed by the fully qualified name, so both
			// contains checks test parts of the package and class name.
			String jobClassName = job.getClass().toString();
			if (!jobClassName.contains("org.eclipse.debug") ||
					!jobClassName.contains("PerspectiveManager"))
				return;
			
			CCSLaunch l = CCSLaunch.getActiveCCSLaunch();
			// With no active CCS launch, or one in run mode, no view is opened.
			if (l == null || l.getLaunchMode().equals(ILaunchManager.RUN_MODE))
				return;
			
			openDebugView();
		}

		@Override
		public void running(IJobChangeEvent event) {
		}

		@Override
		public void scheduled(IJobChangeEvent jobEvent) {
		}

		@Override
		public void sleeping(IJobChangeEvent event) {
		}

	}
	
	private void openDebugView(){
		IPreferenceStore store = CCSDebugUIPlugin.getDefault().getPreferenceStore();
		boolean open = store.getBoolean(PREF__AUTOMATICALLY_OPEN_DEBUG_VIEW);
		// The open flag is false, so nothing is scheduled.
		if (!open)
			return;
		boolean activate = store.getBoolean(PREF__AUTOMATICALLY_ACTIVATE_DEBUG_VIEW);
		
		// Open the view from a system UI job rather than immediately.
		Job switchJob = new UIJob(OPEN_DEBUG_VIEW_JOB_NAME) {
			
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					// A true activate flag gives the view focus; false only brings it into view.
					@SuppressWarnings("unused")
					IViewPart view = activePage.showView(DEBUG_VIEW_ID, null, activate ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_VISIBLE);
				} catch (PartInitException e) {
					// Don't care, just don't open view
				}
				// OK is returned even when showView failed.
				return Status.OK_STATUS;
			}
		};
		// As a system job it stays out of the progress UI, and SHORT priority lets it run ahead of
		// longer jobs.
		switchJob.setSystem(true);
		switchJob.setPriority(Job.SHORT);
		switchJob.schedule();
	}
}
