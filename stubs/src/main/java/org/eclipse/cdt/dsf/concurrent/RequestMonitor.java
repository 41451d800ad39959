/* Stand-in for CDT's RequestMonitor: the completion callback of an asynchronous DSF request. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {
	private final Executor fExecutor;
	private final RequestMonitor fParentRequestMonitor;
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fDone;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		fExecutor = executor;
		fParentRequestMonitor = parentRequestMonitor;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	public boolean isSuccess() {
		return getStatus().getSeverity() <= IStatus.INFO;
	}

	/** Marks the request done; {@link #handleCompleted()} runs on the executor (here if it was shut down). */
	public void done() {
		synchronized (this) {
			if (fDone)
				throw new IllegalStateException("RequestMonitor: " + this + ", done() method called more than once");
			fDone = true;
		}
		try {
			fExecutor.execute(this::handleCompleted);
		} catch (RejectedExecutionException e) {
			handleCompleted();
		}
	}

	protected void handleCompleted() {
		if (isSuccess())
			handleSuccess();
		else
			handleFailure();
	}

	protected void handleSuccess() {
		if (fParentRequestMonitor != null)
			fParentRequestMonitor.done();
	}

	/**
	 * Every failure goes here, cancellation included, whereas CDT's RequestMonitor further splits
	 * failures into handleCancel and handleErrorOrWarning.
	 */
	protected void handleFailure() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " (" + getStatus() + ")";
	}
}
