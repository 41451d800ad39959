/*
 * Collects an address and an instruction for repeated patching: the constructor keeps the starting
 * texts and createDialogArea builds the fields from them. Each Apply press runs the callback while
 * the dialog stays open; the callback reads the trimmed fields and reports back with
 * setStatusText. Any button other than Apply closes the dialog.
 */
package com.ti.ccstudio.debug.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for an address and an instruction. Apply runs the callback, which reads both and reports
 * its outcome through setStatusText; the dialog stays open until Close.
 */
public class PatchAssemblyDialog extends Dialog
{
    /**
     * CLIENT_ID is the first id JFace leaves for custom buttons, so Apply cannot clash with OK,
     * Cancel or Close.
     */
    private static final int APPLY_ID = IDialogConstants.CLIENT_ID;

    private final String fAddress;
    private final String fInstruction;
    private final String fStatus;
    private Text fAddressText;
    private Text fInstructionText;
    private Label fStatusLabel;
    private Runnable fCallback;

    public PatchAssemblyDialog(Shell parentShell, String address, String instruction, String status)
    {
        super(parentShell);
        fAddress = address;
        fInstruction = instruction;
        fStatus = status;
    }

    public void setCallback(Runnable callback)
    {
        fCallback = callback;
    }

    /**
     * Reads the widget, so it works only while the dialog area exists; surrounding spaces are
     * dropped.
     */
    public String getAddress()
    {
        return fAddressText.getText().trim();
    }

    public String getInstruction()
    {
        return fInstructionText.getText().trim();
    }

    /**
     * A null text clears the label, and the relayout lets the wrapping label grow or shrink with
     * the new message.
     */
    public void setStatusText(String text)
    {
        fStatusLabel.setText(text == null ? "" : text); //$NON-NLS-1$
        fStatusLabel.getParent().layout();
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("Patch Assembly");
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(2, false));

        new Label(composite, SWT.NONE).setText("Address");
        fAddressText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        fAddressText.setText(fAddress);
        // The 300-pixel width hint on the address field gives the two-column grid its starting
        // width, and the instruction field fills the same column.
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 300;
        fAddressText.setLayoutData(gd);

        new Label(composite, SWT.NONE).setText("Instruction");
        fInstructionText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        fInstructionText.setText(fInstruction);
        fInstructionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The instruction is selected and focused so that typing replaces it at once.
        fInstructionText.selectAll();
        fInstructionText.setFocus();

        fStatusLabel = new Label(composite, SWT.WRAP);
        fStatusLabel.setText(fStatus);
        // The status label spans both columns, under the fields.
        fStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Apply is the default button, so Enter applies instead of closing.
        createButton(parent, APPLY_ID, "&Apply", true);
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId)
    {
        if (buttonId == APPLY_ID)
        {
            // Without a callback, Apply does nothing and the dialog stays open.
            if (fCallback != null)
                fCallback.run();
        }
        else
            close();
    }
}
