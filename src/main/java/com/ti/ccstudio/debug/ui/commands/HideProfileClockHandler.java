/*
 * Hides the profile clock for the container that owns the selected threads, refreshes the profile
 * clock status for that container's threads, and then updates the UI element of a registered
 * ViewProfileClockHandler so its state matches.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.profileClockStatus.ProfileClockStatusManager;

import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * HideProfileClockHandler
 */
@SuppressWarnings("nls")
public class HideProfileClockHandler extends AbstractDebugHandler {
    // constructor
    public HideProfileClockHandler() {
    }

    // hide the profile clock
    @Override
    protected void doExecute(ThreadDMContext[] threadDmcs, ExecutionEvent event)
        throws ExecutionException
    {
        ContainerDMContext ctx = getContainerDMContext(threadDmcs);

        // If no container context can be resolved from the threads, nothing changes.
        if (ctx != null) {
            ctx.setProfileClockVisible(false);
            ProfileClockStatusManager.INSTANCE.updateProfileClock(ctx.getThreadDMContexts());

            // Update the ViewProfileClockHandler
            Set<AbstractDebugHandler> fHandlers = RefreshListener.instance().fHandlers;

            for (AbstractDebugHandler handler : fHandlers) {
                if (handler instanceof ViewProfileClockHandler) {
                    handler.updateUIElement();
                    // Only the first ViewProfileClockHandler found in the set is updated.
                    break;
                }
            }
        }
    }
}
