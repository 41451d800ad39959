/* Stand-in for CDT's Query: runs an asynchronous request on the DSF executor and lets another thread wait for its result. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class Query<V> implements Runnable, Future<V> {
	private final CountDownLatch fDone = new CountDownLatch(1);
	private final DataRequestMonitor<V> fRm = new DataRequestMonitor<V>(Runnable::run, null) {
		@Override
		protected void handleCompleted() {
			fDone.countDown();
		}
	};
	private boolean fStarted;

	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		synchronized (this) {
			if (fStarted || isDone())
				return;
			fStarted = true;
		}
		try {
			execute(fRm);
		} catch (RuntimeException e) {
			fRm.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", "Query failed", e));
			fRm.done();
		}
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		fDone.await();
		return result();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fDone.await(timeout, unit))
			throw new TimeoutException();
		return result();
	}

	private V result() throws ExecutionException {
		if (!fRm.isSuccess())
			throw new ExecutionException(new CoreException(fRm.getStatus()));
		return fRm.getData();
	}

	/** Cancels a query that has not started yet. */
	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (fStarted || isDone())
			return false;
		fRm.setStatus(Status.CANCEL_STATUS);
		fRm.done();
		return true;
	}

	@Override
	public boolean isCancelled() {
		return fRm.getStatus().getSeverity() == IStatus.CANCEL;
	}

	@Override
	public boolean isDone() {
		return fDone.getCount() == 0;
	}
}
