/*
 * Exposes the run launch group's history to callers outside the toolbar action through one shared
 * instance.
 */
package com.ti.ccstudio.debug.ui.actions;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.actions.AbstractLaunchHistoryAction;

public class FlashHistoryAction extends AbstractLaunchHistoryAction {

    private static FlashHistoryAction self;

    public FlashHistoryAction(String launchGroupIdentifier) {
        // The argument is ignored; every instance uses the run launch group.
        super(IDebugUIConstants.ID_RUN_LAUNCH_GROUP);
        // Each construction replaces the shared instance, so getInstance returns the latest one
        // made.
        self = this;
    }
    
    public ILaunchConfiguration[] getFlashHistory() {
    	return getHistory();
    }
    
    public static FlashHistoryAction getInstance() {
    	if (self == null)
    		self = new FlashHistoryAction(IDebugUIConstants.ID_RUN_LAUNCH_GROUP);
    	return self;
    }

}
