/*
 * Asks for a new label for a memory rendering tab, prefilled with the rendering's unique ID and
 * fully selected so typing replaces it. OK is enabled only while the field is non-empty, and
 * okPressed copies the text for getNewLabel; the dialog itself never changes the rendering.
 */
package com.ti.ccstudio.debug.ui.memoryView.dialogs;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRendering;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

public class RenameTabLabelDialog extends SelectionDialog {
	
	private Text newLabelText;
	
	private String newLabelString;
	
	private MemoryRendering rendering;
	
	/**
	 * A null OK button means the button bar has not been created yet, so there is nothing to
	 * enable.
	 */
	private ModifyListener modifyListener = new ModifyListener() {
		public void modifyText (ModifyEvent e)
		{
			Button b = getOkButton ();
			
			if (b != null) {
				b.setEnabled (newLabelText.getText ().length () > 0);
			}
		}
	};
	
	public RenameTabLabelDialog (Shell parentShell, MemoryRendering rendering)
	{
		super (parentShell);
		this.rendering = rendering;
		setTitle(CCSDebugUIMessages.RenameMemoryTab_Dialog_title);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite top = (Composite) super.createDialogArea (parent);
		
		((GridLayout) top.getLayout ()).numColumns = 2;
		
		Label newTabLabel = new Label (top, SWT.NONE);
		newTabLabel.setText (CCSDebugUIMessages.RenameMemoryTab_text_field_label);
		newLabelText = new Text (top, SWT.SINGLE | SWT.BORDER);
		newLabelText.setText(rendering.getUniqueID());
		// Selecting the prefilled ID lets the first keystroke overwrite it.
		newLabelText.selectAll();
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.minimumWidth = 150;
		gd.widthHint = 150;
		newLabelText.setLayoutData (gd);
		newLabelText.addModifyListener (modifyListener);
		
		// Add context sensitive help.
		PlatformUI.getWorkbench ().getHelpSystem ().setHelp (top,
				"com.ti.ccstudio.debug.ui.RenameMemoryTab_help"); //$NON-NLS-1$
		
		return top;
	}
	
	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and its widgets are disposed.
		newLabelString = newLabelText.getText();
		super.okPressed();
	}
	
	/**
	 * Null unless the dialog was closed with OK.
	 */
	public String getNewLabel() {
		return( newLabelString );		
	}

}
