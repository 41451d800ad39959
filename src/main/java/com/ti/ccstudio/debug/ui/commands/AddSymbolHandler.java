/*
 * Lets the user pick a program file whose symbols are added to the container of the selected
 * threads. doExecute runs inside the base class's background job. It builds the container context
 * and shows LoadProgramDialog synchronously on the UI thread with the container's ISA and thread
 * ids. It then saves and builds if needed and calls addSymbol with the chosen path and its code
 * and data offsets. A non-null string from addSymbol is shown in an error dialog.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.SafeRunnable;
import com.ti.ccstudio.debug.internal.ui.program.load.options.BuildBeforeLoadCheck;
import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.dialogs.LoadProgramDialog;
import com.ti.ccstudio.debug.ui.dialogs.LoadProgramDialog.Data;

import java.util.ArrayList;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

public class AddSymbolHandler extends AbstractDebugHandler {

	@Override
	protected void doExecute(ThreadDMContext[] threadDmcs, ExecutionEvent event)
			throws ExecutionException {
		ContainerDMContext ctx = getContainerDMContext(threadDmcs);
		// A null context, from an empty thread array or a first thread with no
		// ApplicationDMContext ancestor, ends the command silently.
		if (ctx == null)
			return;
		final String isa = ctx.getISA();
		final ArrayList<String> threadIds = ctx.getThreadIds();

		SafeRunnable r = new SafeRunnable() {
			@Override
			protected void safeRun() throws Exception{					 
				LoadProgramDialog dlg = new LoadProgramDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						CCSDebugUIMessages.AddSymbolsHandler_dialog_title, 
						true, true, isa, threadIds);
				dlg.open();
				result =  dlg.getData();
			}	
		};
		
		// Show the dialog synchronously in the UI thread.
		syncExec(r);
		
		// Any result other than a Data, including null, adds nothing.
		if (r.result instanceof Data) {
			Data data = (Data)r.result;
			
			// Build if needed, then add the symbols
			String path = data.getPath();
			BuildBeforeLoadCheck check = new BuildBeforeLoadCheck(path);
			// When this returns false, the symbols are not added.
			if (check.saveAndBuildIfNeeded()) {
				String error = ctx.addSymbol(path, data.getCodeOffset(), data.getDataOffset());
				// addSymbol reports failure as a non-null message, not as an exception.
				if (error != null) {
					CCSDebugPlugin.getDefault().getDebugUIDelegate().openError(
							CCSDebugUIMessages.AddSymbolsHandler_error_dialog_title, error);
				}
			}
			
		}
	}

}
