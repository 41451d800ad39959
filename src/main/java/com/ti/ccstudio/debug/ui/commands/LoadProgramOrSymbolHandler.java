/*
 * Loads either a program or a symbol file onto the container of the selected threads, depending on
 * whether the container can load a program at all. That one flag, read before the dialog opens,
 * sets the dialog title, the dialog's third argument, which load call is made and the error dialog
 * title. The chosen path must pass the save-and-build check before anything is loaded.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.SafeRunnable;
import com.ti.ccstudio.debug.internal.ui.program.load.options.BuildBeforeLoadCheck;
import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.dialogs.LoadProgramDialog;

import java.util.ArrayList;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * LoadProgramOrSymbolHandler
 * 
 * Displays LoadProgramDialog and loads a program or symbol on the selected ISA.
 */
public class LoadProgramOrSymbolHandler extends AbstractDebugHandler
{
    // constructor
    public LoadProgramOrSymbolHandler()
    {
    }

    // display a dialog and load a program or symbol
    @Override
    protected void doExecute(ThreadDMContext[] threadDmcs, ExecutionEvent event)
        throws ExecutionException
    {
        ContainerDMContext ctx = getContainerDMContext(threadDmcs);

        // With no container context, nothing is shown.
        if (ctx == null)
            return;

        final String isa = ctx.getISA();
        final ArrayList<String> threadIds = ctx.getThreadIds();
        // Can the ContainerDMContext load a program?
        final boolean loadProgram = ctx.canAnyLoadProgram();

        // The dialog gets !loadProgram as its third argument, the position LoadSymbolHandler sets
        // to true.
        SafeRunnable r = new SafeRunnable() {

            @SuppressWarnings("nls")
			@Override
            protected void safeRun() throws Exception
            {
                LoadProgramDialog dlg = new LoadProgramDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    loadProgram ? CCSDebugUIMessages.LoadProgramHandler_dialog_title :
                        CCSDebugUIMessages.LoadSymbolsHandler_dialog_title,
                    !loadProgram, false, isa, threadIds);

                dlg.open();

                result = dlg.getData();
            }
        };

        // The result is read right after syncExec returns; a cancel leaves something other than
        // Data there, and null also fails the instanceof test.
        syncExec(r);

        // If the user hits cancel on the LoadProram dialog, return.
        if (!(r.result instanceof LoadProgramDialog.Data))
            return;

        LoadProgramDialog.Data data = (LoadProgramDialog.Data)r.result;

        String path = data.getPath();

        BuildBeforeLoadCheck check = new BuildBeforeLoadCheck(path);
        
        if (check.saveAndBuildIfNeeded())
        {
            String error = null;

            // The branch follows the container's capability, not a choice made in the dialog;
            // symbol loads take the code and data offsets the dialog returned.
            if (loadProgram)
            {
                // LoadProgram
                error = ctx.loadProgram(path);
            }
            else
            {
                // LoadSymbol
                error = ctx.loadSymbol(path,
                    data.getCodeOffset(),
                    data.getDataOffset());

            }

            // A null result counts as success; the error title matches the branch taken.
            if (error != null)
            {
                String title = loadProgram ?
                    CCSDebugUIMessages.LoadProgramHandler_error_dialog_title :
                    	CCSDebugUIMessages.LoadSymbolsHandler_error_dialog_title;
                CCSDebugPlugin.getDefault().getDebugUIDelegate().openError(
                    title, error);
            }
        }
    }
}
