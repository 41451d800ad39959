/*
 * Reports a failed load-memory operation to the user. run() shows a modal error dialog on the
 * workbench's active shell, putting "Load Memory" and the stored message into the shared
 * operation-error pattern.
 */
package com.ti.ccstudio.debug.ui.memoryView;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

class LoadMemoryErrorRunnable implements Runnable
{

    final LoadMemoryListener listener;
    private final String errorMessage;

    /**
     * Constructor.
     *
     * @param listener
     * @param errorMessage
     */
    LoadMemoryErrorRunnable(LoadMemoryListener listener, String errorMessage)
    {
        this.listener = listener;
        this.errorMessage = errorMessage;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // This opens an SWT dialog, so the runnable has to run on the display thread. The
        // operation name is the first format argument and the stored message is the second.
        MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
            CCSDebugUIMessages.MemoryDumper_dialog_errorLabel,
            MessageFormat.format(CCSDebugUIMessages.MemoryDumper_operation_error,
                "Load Memory", this.errorMessage));
    }


}
