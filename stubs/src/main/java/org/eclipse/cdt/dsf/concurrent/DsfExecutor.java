/* Stand-in for CDT's DsfExecutor: a single daemon thread on which a DSF session's work runs. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.eclipse.core.runtime.ILog;

public class DsfExecutor extends ScheduledThreadPoolExecutor {
	private volatile Thread fThread;

	public DsfExecutor(String name) {
		super(1, r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	public boolean isInExecutorThread() {
		return Thread.currentThread() == fThread;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		fThread = t;
	}

	/** Logs what a task threw, which the executor would otherwise keep silently in its future. */
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		if (t == null && r instanceof Future<?> f && f.isDone() && !f.isCancelled()) {
			try {
				f.get();
			} catch (ExecutionException e) {
				t = e.getCause();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (t != null)
			ILog.of(DsfExecutor.class).error("Uncaught exception in DSF executor", t);
	}
}
