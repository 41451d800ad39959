/*
 * Verifies a program on the container of the selected threads. The path is chosen in a
 * LoadProgramDialog that is opened through syncExec with the verify titles. The path must pass the
 * save-and-build check and is then given to verifyProgram, whose error string, if any, is shown in
 * a dialog.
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
 * VerifyProgramHandler
 * 
 * Displays LoadProgramDialog and verifies a program on the selected ISA.
 */
public class VerifyProgramHandler extends AbstractDebugHandler
{
    // constructor
    public VerifyProgramHandler()
    {
    }

    // display a dialog and verify a program
    @Override
    protected void doExecute(ThreadDMContext[] threadDmcs, ExecutionEvent event)
        throws ExecutionException
    {
        ContainerDMContext ctx =
            getContainerDMContext(threadDmcs);

        // With no container context, the command ends before the dialog opens.
        if (ctx == null)
            return;

        final String isa = ctx.getISA();
        final ArrayList<String> threadIds = ctx.getThreadIds();

        SafeRunnable r = new SafeRunnable() {

            @SuppressWarnings("nls")
	        @Override
            protected void safeRun() throws Exception
            {
                // Apart from the title, these arguments match those LoadProgramHandler passes.
                LoadProgramDialog dlg = new LoadProgramDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    CCSDebugUIMessages.VerifyProgramHandler_dialog_title,
                    false, false, isa, threadIds);

                dlg.open();

                result = dlg.getData();
            }
        };

        // A cancel leaves no Data in r.result once syncExec returns, and the command stops without
        // verifying.
        syncExec(r);

        // If the user hits cancel on the LoadProram dialog, return.
        if (!(r.result instanceof LoadProgramDialog.Data))
            return;

        // Check if there are unsaved files before load, depending on Preferences settings
        LoadProgramDialog.Data data = (LoadProgramDialog.Data)r.result;

        String path = data.getPath();

        BuildBeforeLoadCheck check = new BuildBeforeLoadCheck(path);
        
        // If the check returns false, verification is skipped.
        if (check.saveAndBuildIfNeeded())
        {
            String error = ctx.verifyProgram(path);

            // A null result counts as a successful verification; any other string is shown under
            // the verify error title.
            if (error != null)
            {
                CCSDebugPlugin.getDefault().getDebugUIDelegate().openError(
                	CCSDebugUIMessages.VerifyProgramHandler_error_dialog_title,
                    error);
            }
        }
    }

}
