package com.ti.ccstudio.debug;

/**
 * A Runnable, typically passed to Display.syncExec, whose work may throw. A failure is logged, and
 * the work can leave its outcome in {@link #result} for the caller to read afterwards.
 */
public abstract class SafeRunnable implements Runnable {
	public Object result;

	protected abstract void safeRun() throws Exception;

	@Override
	public final void run() {
		try {
			safeRun();
		} catch (Exception e) {
			CCSDebugPlugin.log(e);
		}
	}
}
