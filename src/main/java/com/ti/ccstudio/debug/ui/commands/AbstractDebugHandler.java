package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.DebugUIUtils;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base for command handlers that run their work in a background job, with the handler disabled
 * until the job finishes.
 */
public abstract class AbstractDebugHandler extends AbstractHandler{

	/**
	 * Every instance registers with RefreshListener. dispose() must run, or the handler stays
	 * registered.
	 */
	public AbstractDebugHandler() {
		// add this to the listener object
		RefreshListener.instance().addComandHandler(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		// remove this from the listener object
		RefreshListener.instance().removeCommandHandler(this);
	}

	protected abstract void doExecute(ThreadDMContext[] threadDmcs,
			ExecutionEvent event) throws ExecutionException;

	/** The super-class implementation does the following:
	 *     - disable the handler
	 *     - get the threads currently selected
	 *     - schedule a job which will
	 *         - invoke doExecute
	 *         - re-enable the handler
	 *         - update the UI element and notify the refresh listener
	 *  
	 */
	@Override
	public final Object execute(final ExecutionEvent event) throws ExecutionException {
		// Disabled first so the command can't be run again while the job is pending.
		this.setBaseEnabled(false);
		
		final ThreadDMContext[] threadDmcs;
		try {
			// The selection is read on the calling thread, because the job runs off the UI thread.
			threadDmcs = DebugUIUtils.getDebugThreadDMContexts();
		} catch (CoreException e) {
			// don't expect this to happen but if it does just flag an error,
			// enable the handler again and return
			CCSDebugUIPlugin.log(e);
			this.setBaseEnabled(true);
			return null;
		}

		// The job runs once a context menu has closed, when the workbench has cleared the menu's selection:
		// it gets an event that keeps that selection.
		final ExecutionEvent jobEvent = keepMenuSelection(event);

		String commandName = getClass().getSimpleName();
		try {
			// prefer the command's readable name
			commandName = event.getCommand().getName().replaceAll("&", "");
		} catch (NotDefinedException e1) {
			// keep the class name
		}

		Job job = new Job("Executing " + commandName) {
			{
				// The instance initializer marks the job as a system job before schedule() is
				// called.
				this.setSystem(true);
			}

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Runs off the UI thread. Subclasses must use syncExec or asyncExec for any UI
					// work.
					doExecute(threadDmcs, jobEvent);
				} catch(Exception e) {	
					// errors are only logged
					CCSDebugUIPlugin.log("Failed to execute " + event.getCommand().getId() + " command", e);	
				}
				
				// Re-enabled whether doExecute returned normally or threw.
				AbstractDebugHandler.this.setBaseEnabled(true);

				updateUIElement();   // just update it manually right here.
				RefreshListener.instance().doUpdate(AbstractDebugHandler.this);

				return Status.OK_STATUS;
			}
		};

		job.schedule();
		return null;
	}

	private static ExecutionEvent keepMenuSelection(ExecutionEvent event) {
		Object selection = HandlerUtil.getVariable(event, ISources.ACTIVE_MENU_SELECTION_NAME);
		if (selection == null || !(event.getApplicationContext() instanceof IEvaluationContext))
			return event;
		IEvaluationContext context = (IEvaluationContext) event.getApplicationContext();
		EvaluationContext kept = new EvaluationContext(context, context.getDefaultVariable());
		kept.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, selection);
		return new ExecutionEvent(event.getCommand(), event.getParameters(), event.getTrigger(), kept);
	}

	/**
	 * Returns null when called off the UI thread, or when any context is not an IDMVMContext. An
	 * empty selection gives an empty array.
	 */
	private static IDMContext[] getDebugViewSelection() {
		if(!Thread.currentThread().equals(Display.getDefault().getThread())) {
			return null;
		}
	
		IAdaptable[] debugContexts = DebugUIUtils.getDebugContexts();
		IDMContext[] ret = new IDMContext[debugContexts.length];
		for (int i = 0; i < debugContexts.length; i++) {
			if (!(debugContexts[i] instanceof IDMVMContext)) 
				return null;
			ret[i] = ((IDMVMContext)debugContexts[i]).getDMContext();
		}

		return ret;
	}

	/**
	 * Returns null when called off the UI thread, when no thread is selected, or when the first
	 * thread has no ApplicationDMContext ancestor. Only the first thread's ancestor is used.
	 */
	public final static ContainerDMContext getSelectedContainerDMContext() {
		if(!Thread.currentThread().equals(Display.getDefault().getThread())) {
			return null;
		}
		
		try {
			ThreadDMContext[] threadDmcs = DebugUIUtils.getDebugThreadDMContexts();
			if (threadDmcs.length <= 0)
				return null;
		
			ApplicationDMContext ctx = 
				DMContexts.getAncestorOfType(threadDmcs[0], ApplicationDMContext.class);
			if (ctx == null)
				return null;
		
			return ctx.createContainerDMContext(threadDmcs, getDebugViewSelection());
		} catch (CoreException e) {
			CCSDebugPlugin.log(e);
			return null;
		}
	}
	
	/**
	 * Has no thread check, so the background job and the DSF executor can call it. An empty array
	 * gives null, and only the first thread's ancestor is used.
	 */
	public final static ContainerDMContext getContainerDMContext(ThreadDMContext[] threadDmcs) {
		if (threadDmcs.length > 0) {
			ApplicationDMContext ctx = 
				DMContexts.getAncestorOfType(threadDmcs[0], ApplicationDMContext.class);
			if (ctx != null)
				return ctx.createContainerDMContext(threadDmcs);
		}
		
		return null;
	}

	
	/**
	 * Synchronous execution of the specified runnable within the UI thread.
	 * @param r Runnable to execute
	 */
	protected final void syncExec(Runnable r) {
		PlatformUI.getWorkbench().getDisplay().syncExec(r);
	}
	
	/**
	 * Asynchronous execution of the specified runnable within the UI thread.
	 * @param r Runnable to execute
	 */
	protected final void asyncExec(Runnable r) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(r);
	}
	
	/**
	 * The event says the enabled state changed (true) and the handled state did not (false).
	 */
	protected void updateUIElement() {
		// notify framework that this element's attributes have changed
		this.fireHandlerChanged(new HandlerEvent(this, true, false));
	}
	
}
