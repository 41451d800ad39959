/*
 * Loads a symbol file onto the container of the selected threads. A LoadProgramDialog opened
 * through syncExec, with true as its third argument, returns a path and code and data offsets. The
 * save-and-build check runs on that path, and loadSymbol is called only if it passes; any error
 * string is shown in a dialog.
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
 * LoadSymbolHandler
 * 
 * Displays LoadProgramDialog and loads a symbol on the selected ISA.
 */
public class LoadSymbolHandler extends AbstractDebugHandler
{
    // constructor
    public LoadSymbolHandler()
    {
    }

    // display a dialog and load a symbol
    @Override
    protected void doExecute(ThreadDMContext[] threadDmcs, ExecutionEvent event)
        throws ExecutionException
    {
        final ContainerDMContext ctx = getContainerDMContext(threadDmcs);

        // Without a container context the command ends before any dialog opens.
        if (ctx == null)
            return;

        final String isa = ctx.getISA();
        final ArrayList<String> threadIds = ctx.getThreadIds();

        SafeRunnable r = new SafeRunnable() {

            @Override
            protected void safeRun() throws Exception
            {
                // True in the third position sets this call apart from the program and verify
                // handlers, which pass false.
                LoadProgramDialog dlg = new LoadProgramDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    CCSDebugUIMessages.LoadSymbolsHandler_dialog_title,
                    true, false, isa, threadIds);

                dlg.open();

                result = dlg.getData();
            }
        };

        // The choice is read from r.result once syncExec returns; a cancel leaves no Data there
        // and the command stops.
        syncExec(r);

        // If the user hits cancel on the LoadProram dialog, return.
        if (!(r.result instanceof LoadProgramDialog.Data))
            return;

        // Check if there are unsaved files before load, depending on Preferences settings
        LoadProgramDialog.Data data = (LoadProgramDialog.Data)r.result;

        String path = data.getPath();

        BuildBeforeLoadCheck check = new BuildBeforeLoadCheck(path);
        
        // If the check returns false, no symbols are loaded and no error is shown.
        if (check.saveAndBuildIfNeeded())
        {
            // LoadSymbol
            String error = ctx.loadSymbol(path,
                data.getCodeOffset(),
                data.getDataOffset());

            if (error != null)
            {
                CCSDebugPlugin.getDefault().getDebugUIDelegate().openError(
                	CCSDebugUIMessages.LoadSymbolsHandler_error_dialog_title,
                    error);
            }
        }
    }

}
