package com.ti.ccstudio.debug;

import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;

/** Helpers to reach a session's services. */
public class CCSUtil {

	/** Work to run on a session's executor with a services tracker. */
	public static abstract class ExecutorRunnable {
		public abstract void run(DsfExecutor executor, DsfServicesTracker tracker);

		/** Called after run(), or at once when the session is gone. */
		public void completed() {
		}
	}

	/** Runs the work on the session's executor; the tracker is disposed afterwards. */
	public static void execute(String sessionId, final ExecutorRunnable r) {
		final DsfSession session = DsfSession.getSession(sessionId);
		if (session == null) {
			r.completed();
			return;
		}
		final DsfExecutor executor = session.getExecutor();
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					DsfServicesTracker tracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(), session.getId());
					try {
						r.run(executor, tracker);
					} finally {
						tracker.dispose();
						r.completed();
					}
				}
			});
		} catch (RejectedExecutionException e) {
			r.completed();
		}
	}

	/** The session's cores; empty while the application is being configured. */
	public static ThreadDMContext[] getThreadContexts(DsfSession session) {
		DsfServicesTracker tracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(), session.getId());
		try {
			ApplicationService service = tracker.getService(ApplicationService.class);
			return service == null ? new ThreadDMContext[0] : service.getThreadDMContexts();
		} finally {
			tracker.dispose();
		}
	}
}
