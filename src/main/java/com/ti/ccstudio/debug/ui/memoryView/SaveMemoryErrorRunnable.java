/*
 * Reports a failed save-memory operation to the user. run() shows a modal error dialog on the
 * workbench's active shell, putting "Save Memory" and the stored message into the shared
 * operation-error pattern.
 */
package com.ti.ccstudio.debug.ui.memoryView;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

class SaveMemoryErrorRunnable implements Runnable
{

    final SaveMemoryListener listener;
    private final String errorMessage;

    /**
     * Constructor.
     *
     * @param listener
     * @param errorMessage
     */
    SaveMemoryErrorRunnable(SaveMemoryListener listener, String errorMessage)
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
                "Save Memory", this.errorMessage));
    }


}
