/*
 * Action in the load menu that lets the user pick a program file for the context project and
 * launches it in run mode. The constructor disables the action when no context project exists at
 * creation. run looks the project up again, gets its ISA family's debugger name, shows
 * LoadProgramDialog on the UI thread via syncExec, and launches the chosen path. Both
 * IActionDelegate2 entry points, run(IAction) and runWithEvent, delegate to run().
 */
package com.ti.ccstudio.debug.ui.actions;

import com.ti.ccstudio.debug.SafeRunnable;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.dialogs.LoadProgramDialog;
import com.ti.ccstudio.debug.ui.dialogs.LoadProgramDialog.Data;
import com.ti.ccstudio.debug.ui.launch.CCSLauncher;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.PlatformUI;

public class FlashFileAction extends Action implements IActionDelegate2{
	public FlashFileAction(){
		setText("Select Program to Load");
		
		IProject project = ProjectUIUtils.findContextProject();
		if (project == null)
			setEnabled(false);
	}
	
	@Override
	public void run() {
		// Passed to the dialog as the thread id list; nothing adds to it.
		ArrayList<String> threadIds = new ArrayList<String>();
		IProject project = ProjectUIUtils.findContextProject();
		if (project == null)
			return;
		ISAFamily isaFam = ProjectCoreUtils.getISAFamily(project);
		if (isaFam == null)
			return;
		// The family's debugger name is what the dialog receives as the ISA.
		String isa = ProjectCoreUtils.getISAFamily(project).getNameForDebugger();
		
		SafeRunnable r = new SafeRunnable() {
			@Override
			protected void safeRun() throws Exception{					 
				LoadProgramDialog dlg = new LoadProgramDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						CCSDebugUIMessages.LoadProgramHandler_dialog_title, 
						false, false, isa, threadIds);
				dlg.open();
				result =  dlg.getData();
			}	
		};
		
		// syncExec blocks until the dialog closes, so r.result is set before the check below.
		PlatformUI.getWorkbench().getDisplay().syncExec(r);
		
		// Any result other than a Data, including null, launches nothing.
		if (r.result instanceof Data) {
			Data data = (Data)r.result;
			
			// Run it
			String path = data.getPath();
			CCSLauncher.launch(project, path, ILaunchManager.RUN_MODE);
		}
	}

	@Override
	public void run(IAction action) {
		run();
		
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IAction action) {
	}

	@Override
	public void runWithEvent(IAction action, Event event) {
		run();
		
	}

}
