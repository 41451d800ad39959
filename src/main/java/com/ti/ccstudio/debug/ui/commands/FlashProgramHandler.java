/*
 * Handles the load command by launching in run mode. When context launching is enabled for the run
 * group, it launches from the current context. Otherwise it relaunches the last filtered run-group
 * configuration, or opens the launch configuration dialog on the run group when there is none.
 */
package com.ti.ccstudio.debug.ui.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.contextlaunching.ContextRunner;
import org.eclipse.debug.internal.ui.contextlaunching.LaunchingResourceManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.StructuredSelection;

public class FlashProgramHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {		
		if (LaunchingResourceManager.isContextLaunchEnabled(IDebugUIConstants.ID_RUN_LAUNCH_GROUP)) {
			ContextRunner.getDefault().launch(DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchGroup(IDebugUIConstants.ID_RUN_LAUNCH_GROUP));
		} else {
			ILaunchConfiguration configuration = getLastLaunch();
			// With no previous launch, the dialog opens with an empty selection so the user can
			// set up a configuration.
			if (configuration == null) {
				DebugUITools.openLaunchConfigurationDialogOnGroup(DebugUIPlugin.getShell(), new StructuredSelection(),IDebugUIConstants.ID_RUN_LAUNCH_GROUP);
			} else {
				DebugUITools.launch(configuration, ILaunchManager.RUN_MODE);
			}
		}
		return null; 
	}
	private ILaunchConfiguration getLastLaunch() {
		// The last launch is taken from the run launch group only, after the launch manager's
		// filtering.
		return DebugUIPlugin.getDefault().getLaunchConfigurationManager().getFilteredLastLaunch(IDebugUIConstants.ID_RUN_LAUNCH_GROUP);
		
	}
	
	
}
