/*
 * Copies a range of target memory shown in a memory rendering to a destination address the user
 * enters. run takes the range from either the visible viewport or the current selection and puts
 * its ends in order. It checks that the range lies inside the viewport and that rows are loaded,
 * then asks for the destination in a dialog. Finally it hands the copy to the rendering control on
 * the display thread.
 */
package com.ti.ccstudio.debug.ui.memoryView.actions;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.CopyToMemoryActionDialog;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRenderingContentViewerRow;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRenderingControl;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemorySelection;

import java.math.BigInteger;
import java.util.Vector;

import org.eclipse.cdt.debug.ui.memory.traditional.Rendering;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * Memory rendering widget Copy to memory action implementation
 */
public class CopyToMemoryAction extends Action {
    private Rendering fRendering;
    /**
     * True copies the whole visible viewport, and false copies the rendering's current selection.
     */
    private boolean selectAllData = true;

    /**
     * Create an instance of this class
     *
     * @param rendering
     *            - The memory rendering widget
     */
    public CopyToMemoryAction(Rendering rendering) {
        this(rendering, true);
    }

    /**
     * Create an instance of this class
     *
     * @param rendering - The memory rendering widget
     * @param allData - If true Memory View visible part data is copied
     *
     */
    public CopyToMemoryAction(Rendering rendering, boolean allData) {
        super();
        fRendering = rendering;
        selectAllData = allData;
        if (allData)
            setText(CCSDebugUIMessages.ContextMenu_visibleCells_label);
        else
            setText(CCSDebugUIMessages.ContextMenu_currentSelction_label);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // Only a MemoryRenderingControl can supply rows and perform the copy, so any other
        // rendering makes this action do nothing.
        if (!(fRendering instanceof MemoryRenderingControl)) {
            return;
        }

        BigInteger start = null;
        BigInteger end = null;

        if (selectAllData) {
            start = fRendering.getViewportStartAddress();
            end = fRendering.getViewportEndAddress();
        } else {
            MemorySelection selection = (MemorySelection) fRendering.getSelection();

            start = selection.getStart();
            end = selection.getEnd();
        }

        // A missing end, whether from the viewport or the selection, leaves no range to copy.
        if (end == null)
            return;

        // A selection made backwards has start above end, and swapping makes start the lower
        // address: start 0x110 and end 0x100 become start 0x100 and end 0x110.
        if (start.compareTo(end) > 0) {
            BigInteger bigI = end;
            end = start;
            start = bigI;
        }

        // Check if the starting and ending addresses of the rows are
        // valid to process
        boolean validSelection = false;
        Vector<MemoryRenderingContentViewerRow> contentViewerRows= ((MemoryRenderingControl)fRendering).getContentViewer();

        // The range is accepted only when rows are loaded and both ends fall inside the viewport,
        // so a selection scrolled partly out of view is refused with an error.
        if (!contentViewerRows.isEmpty()
                && fRendering.getViewportStartAddress().compareTo(start) <= 0
                && fRendering.getViewportEndAddress().compareTo(end) >= 0)
            validSelection = true;

        if (!validSelection) {
            MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                    CCSDebugUIMessages.MemoryDumper_dialog_errorLabel, CCSDebugUIMessages.CopyToMemory_err_msg1);
            return;
        }

        CopyToMemoryActionDialog dialog = new CopyToMemoryActionDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
        // The dialog's remembered settings live in a named section of the workbench dialog
        // settings, and that section is created on first use.
        IDialogSettings dialogSettings = workbenchSettings.getSection("CopyToMemoryAction");
        if(dialogSettings == null) {
            dialogSettings = workbenchSettings.addNewSection("CopyToMemoryAction");
        }
        dialog.setDialogSettings(dialogSettings);
        dialog.create();
        if ( dialog.open() != Window.OK ) {
            return;
        }
        final BigInteger destAddress = dialog.getAddress();
        // The anonymous Runnable can only capture effectively final locals, and start and end are
        // reassigned above, so final copies of them are taken here.
        final BigInteger tempStart = start;
        final BigInteger tempEnd = end;
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                try {
                    ((MemoryRenderingControl)fRendering).copyMemoryData(tempStart, tempEnd, destAddress);
                } catch (DebugException e) {
                    // A failed copy is both logged and shown to the user with the exception's
                    // message.
                    CCSDebugUIPlugin.log(e);
                    MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Error", e.getMessage());
                }


            }
        });
    }
}
