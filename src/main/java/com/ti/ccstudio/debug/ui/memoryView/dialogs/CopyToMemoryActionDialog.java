package com.ti.ccstudio.debug.ui.memoryView.dialogs;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.ccstudio.debug.ui.memoryView.TIMemoryUIUtil;

import java.math.BigInteger;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Asks for the destination address expression of a copy to memory and evaluates it on the active
 * debug thread. The entered text is remembered in the dialog settings.
 */
public class CopyToMemoryActionDialog extends SelectionDialog {

	private static final String ADDRESS_ID = "CopyToMemoryActionDialog.ADDRESS_ID"; //$NON-NLS-1$

	private final ThreadDMContext tdm;
	private IDialogSettings dialogSettings;
	private Text addressText;
	private BigInteger address;

	public CopyToMemoryActionDialog(Shell parent) {
		super(parent);
		tdm = DebugUIUtils.getActiveDebugThreadDMContext();
		setTitle("Copy to Memory"); //$NON-NLS-1$
	}

	public void setDialogSettings(IDialogSettings settings) {
		dialogSettings = settings;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite top = (Composite) super.createDialogArea(parent);
		((GridLayout) top.getLayout()).numColumns = 2;
		new Label(top, SWT.NONE).setText("Destination address:"); //$NON-NLS-1$
		addressText = new Text(top, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		addressText.setLayoutData(data);
		if (dialogSettings != null && dialogSettings.get(ADDRESS_ID) != null)
			addressText.setText(dialogSettings.get(ADDRESS_ID));
		return top;
	}

	/**
	 * The dialog stays open while the address cannot be evaluated to a non-negative value.
	 */
	@Override
	protected void okPressed() {
		String expression = addressText.getText().trim();
		try {
			address = expression.length() == 0 ? null : TIMemoryUIUtil.syncEvaluateExpressionToBigInteger(expression, tdm);
		} catch (Exception e) {
			address = null;
		}
		if (address == null || address.signum() < 0) {
			MessageDialog.openError(getShell(), CCSDebugUIMessages.MemoryDumper_dialog_errorLabel,
					"Invalid location: " + expression); //$NON-NLS-1$
			return;
		}
		if (dialogSettings != null)
			dialogSettings.put(ADDRESS_ID, expression);
		super.okPressed();
	}

	/**
	 * The evaluated destination address; null unless the dialog was closed with OK.
	 */
	public BigInteger getAddress() {
		return address;
	}
}
