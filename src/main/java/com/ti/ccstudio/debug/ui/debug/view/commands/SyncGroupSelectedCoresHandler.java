package com.ti.ccstudio.debug.ui.debug.view.commands;

import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.dialogs.SyncGroupPopup;

import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Handler for the command that creates a new sync group from a selection of cores.
 * If all threads of an autoload group are selected, the new sync group is
 * also marked as autoload.
 *
 */
public class SyncGroupSelectedCoresHandler extends BaseDebugViewLayoutHandler
{

	@Override
	protected void executeAppCommand(ApplicationService appService, Set<ThreadDMContext> selectedThreadParents)
    {
        // The group is created and its autoload flag decided before any thread is moved into it.
        ContainerXDMContext newGroup = appService.newGroup(appService.generateUniqueGroupName());
        if (theseAreAllThreadsOfAutoloadGroup(selectedThreadParents))
        {
            newGroup.setAutoload(true);
        }
        appService.moveToGroup(newGroup, selectedThreadParents);
        // Sync mode is switched on only after the selected threads are inside the group.
        newGroup.enableSyncMode(true);
    }

	@Override
	protected boolean confirmExecution()
	{
        // prompt to confirm creation of synchronized group, since that
        // takes some effort to dismantle after it is created
	    IPreferenceStore prefs = null;

	    try
	    {
	        prefs = CCSDebugUIPlugin.getDefault().getPreferenceStore();
	        // With the preference off, no prompt is shown. Any failure while reading it also
	        // proceeds without a prompt.
	        if (!prefs.getBoolean("PREF_PORMPT_FOR_SYNC_GROUP"))
	        {
	            return true;
	        }
	    }
	    catch (Exception e)
	    {
	        return true;
	    }

        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	    SyncGroupPopup popup = new SyncGroupPopup(
	        shell, prefs, "PREF_PORMPT_FOR_SYNC_GROUP", false);
	    // Only a return code of 10 confirms. Any other result, including closing the popup,
	    // cancels the command.
	    if (popup.open() == IDialogConstants.PROCEED_ID)
	    {
	        return true;
	    }

        return false;
	}

}
