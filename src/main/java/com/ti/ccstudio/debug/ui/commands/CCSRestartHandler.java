package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.DebugUIUtils;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;
import org.eclipse.debug.core.commands.IRestartHandler;

/**
 * Restart handler for the container of the selected threads.
 */
public class CCSRestartHandler implements IRestartHandler {

	private final DsfExecutor fExecutor;
	private final DsfServicesTracker fTracker;

	/**
	 * The tracker is bound to this session's id. dispose() releases it.
	 */
	public CCSRestartHandler(DsfSession session) {
        fExecutor = session.getExecutor();
        fTracker = new DsfServicesTracker(CCSDebugUIPlugin.getDefault().getBundle().getBundleContext(), session.getId());
	}

	public void dispose() {
		fTracker.dispose();
	}

	/**
	 * Reports on the request whether the container associated with the
	 * given objects' threads can be restarted.
	 * 
	 * @see org.eclipse.debug.core.commands.IEnabledStateRequest
	 * 
	 * @param request is the IEnabledStateRequest
	 */
	public void canExecute(final IEnabledStateRequest request) {
		Object[] elements = request.getElements();
		// The elements are converted on the calling thread. The container lookup runs on the
		// session's DSF executor.
		final ThreadDMContext[] threadDmcs = DebugUIUtils.getDebugThreadDMContexts(elements);
		fExecutor.execute(new Runnable() {
			public void run() {
				ContainerDMContext ctx = AbstractDebugHandler.getContainerDMContext(threadDmcs);
				// The command stays disabled when the elements resolve to no container.
				boolean enabled = false;
				if (ctx != null)
					enabled = ctx.canAnyRestart();
				request.setEnabled(enabled);
				// done() must be called on every path, or the requester keeps waiting.
				request.done();
			}
		});

		return;
	}

	
	/**
	 * Restarts the container associated with the given 
	 * objects' threads. 
	 * 
	 * @see org.eclipse.debug.core.commands.IDebugCommandRequest
	 * 
	 * @param request is the IDebugCommandRequest
	 * @return always false
	 */
	public boolean execute(final IDebugCommandRequest request)
	{
		Object[] elements = request.getElements();
		final ThreadDMContext[] threadDmcs = DebugUIUtils.getDebugThreadDMContexts(elements);
		fExecutor.execute(new Runnable() {
			public void run() {
				ContainerDMContext ctx = AbstractDebugHandler.getContainerDMContext(threadDmcs);
				if (ctx != null)
					ctx.restart();  			
				// Called even when there was no container and nothing restarted; no error status
				// is set.
				request.done();
			}
		});
		return false;
	}

}
