package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.launch.CCSLauncher;
import com.ti.ccstudio.system.setup.internal.ITargetConfigurationFile;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Invokes CCSLauncher and launches a target
 * configuration file.
 */
@SuppressWarnings("nls")
public class LaunchSelectedConfigHandler extends AbstractDebugHandler 
{
    // Constructor
    public LaunchSelectedConfigHandler() 
    {
    }

    @Override
	protected void doExecute(ThreadDMContext[] threadDmcs, ExecutionEvent event)
			throws ExecutionException {
		// Get the target configuration file from the current selection
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // The thread contexts are not used here; the file comes only from the current selection.
        ITargetConfigurationFile targetConfigFile = CCSLauncher.getTargetConfigurationFile(selection);
        
        // A selection that yields no target configuration file launches nothing and reports no
        // error.
        if (targetConfigFile != null){
	        // Launch target via launch configuration
	        CCSLauncher.launch(targetConfigFile);
        }
	}
}
