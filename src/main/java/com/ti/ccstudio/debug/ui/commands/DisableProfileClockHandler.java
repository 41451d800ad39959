/*
 * Turns off the profile clock for the container of the selected threads and passes that
 * container's threads to the status manager. It then fires a change on the registered
 * EnableProfileClockHandler so the framework re-reads that handler's attributes.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.profileClockStatus.ProfileClockStatusManager;

import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DisableProfileClockHandler extends AbstractDebugHandler {

	@Override
	protected void doExecute(ThreadDMContext[] threadDmcs, ExecutionEvent event)
		throws ExecutionException
	{
		ContainerDMContext ctx = getContainerDMContext(threadDmcs);
		if(ctx != null) {
			ctx.setProfileClockEnable(false);
		
			ProfileClockStatusManager.INSTANCE.updateProfileClock(
					ctx.getThreadDMContexts());
		}
		
		// Handlers enter this set in the AbstractDebugHandler constructor; only the first
		// EnableProfileClockHandler found is refreshed.
		Set<AbstractDebugHandler> fHandlers = RefreshListener.instance().fHandlers;
	
		// Get the other profile clock handler so we can refresh its UI element
		for(AbstractDebugHandler handler: fHandlers) {
			if(handler instanceof EnableProfileClockHandler) {
				handler.updateUIElement();
				break;
			}
		}
	}
}
