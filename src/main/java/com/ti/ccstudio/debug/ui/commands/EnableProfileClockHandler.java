/*
 * Turns on the profile clock for the container of the selected cores and pushes the new state to
 * the profile clock status of all its cores. It then refreshes the registered
 * DisableProfileClockHandler so that its enablement follows.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.profileClockStatus.ProfileClockStatusManager;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Enables the profile clock of the selected cores; pairs with DisableProfileClockHandler.
 */
public class EnableProfileClockHandler extends AbstractDebugHandler {

	@Override
	protected void doExecute(ThreadDMContext[] threadDmcs, ExecutionEvent event)
		throws ExecutionException
	{
		ContainerDMContext ctx = getContainerDMContext(threadDmcs);
		if (ctx != null) {
			ctx.setProfileClockEnable(true);
			ProfileClockStatusManager.INSTANCE.updateProfileClock(ctx.getThreadDMContexts());
		}

		// This runs even when no container was found, and the break stops at the first matching
		// handler in the shared set.
		for (AbstractDebugHandler handler : RefreshListener.instance().fHandlers) {
			if (handler instanceof DisableProfileClockHandler) {
				handler.updateUIElement();
				break;
			}
		}
	}
}
