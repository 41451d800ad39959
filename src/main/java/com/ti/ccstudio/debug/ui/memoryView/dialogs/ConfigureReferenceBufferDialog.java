/*
 * A dialog that asks for start and end address expressions and evaluates them against the debug
 * thread context that is active when it is built. setDialogSettings should be called before the
 * dialog opens, so createDialogArea can fill the fields with the last saved texts for that
 * context. Edits keep OK enabled only while both fields hold text. A check box switches the fields
 * between the values given to the constructor and the saved ones. On OK, both expressions are
 * evaluated and checked. Only then are the texts saved and the dialog closed, after which
 * getStartAddress and getEndAddress return the results.
 */
package com.ti.ccstudio.debug.ui.memoryView.dialogs;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.ccstudio.debug.ui.memoryView.TIMemoryUIUtil;

import java.math.BigInteger;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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

public class ConfigureReferenceBufferDialog extends SelectionDialog {

	/**
	 * Keys for the saved start and end texts inside the dialog-settings section.
	 */
	public static final String START_ADDRESS_ID = "ConfigurReferenceBufferDialog.START_ADDRESS_ID"; //$NON-NLS-1$
	public static final String END_ADDRESS_ID = "ConfigurReferenceBufferDialog.END_ADDRESS_ID"; //$NON-NLS-1$

	private Text startAddressText = null;
	private Text endAddressText = null;

	private BigInteger startAddressValue = null;
	private BigInteger endAddressValue = null;

	private IDialogSettings dialogSettings = null;

	private String initialStart = null;
	private String initialEnd = null;
	private ThreadDMContext tdm = null;
	
	/**
	 * The null check is needed because restoreWidgetValues sets text during createDialogArea, and
	 * JFace builds the button bar after the dialog area.
	 */
	private ModifyListener modifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			Button okButton = getOkButton();
			if (okButton != null) {
				okButton.setEnabled(
					  (startAddressText.getText().length() > 0) &&
					  (endAddressText.getText().length() > 0)		);

			}
		}
	};

	public ConfigureReferenceBufferDialog(Shell parent, String start, String end) {
		super(parent);
		// The context is taken once, here. Both the settings section name and every evaluation use
		// it.
		tdm = DebugUIUtils.getActiveDebugThreadDMContext();
		initialStart = start;
		initialEnd = end;
		setTitle(CCSDebugUIMessages.ConfigureReferenceBuffer_dialog_title);
		setMessage(CCSDebugUIMessages.ConfigureReferenceBuffer_dialog_description);
	}

	protected Control createDialogArea(Composite parent) {

		Composite top = (Composite) super.createDialogArea(parent);
		GridLayout topLayout = (GridLayout) top.getLayout();
		// Two columns pair each label with its text field. Rows that span both columns (message,
		// spacer, check box) set horizontalSpan to 2.
		topLayout.numColumns = 2;

		{			
			Label messageLabel = createMessageArea(top);
			GridData messageLabelGridData = new GridData();
			messageLabelGridData.horizontalSpan = 2;
			messageLabel.setLayoutData(messageLabelGridData);
		}
		
		{	
			GridData spaceLabelGridData = new GridData();
			spaceLabelGridData.horizontalSpan = 2;
			Label blankLabel = new Label(top, SWT.NONE);
			blankLabel.setLayoutData(spaceLabelGridData);
		}

		{
			Label startAddressLabel = new Label(top, SWT.NONE);
			startAddressLabel
					.setText(CCSDebugUIMessages.ConfigureReferenceBuffer_dialog_StartAddress);

			startAddressText = new Text(top, SWT.SINGLE | SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.minimumWidth = 90;
			data.widthHint = 90;
			startAddressText.setLayoutData(data);
			
			startAddressText.addModifyListener(modifyListener);
			
		}

		{
			Label endAddressLabel = new Label(top, SWT.NONE);
			endAddressLabel
					.setText(CCSDebugUIMessages.ConfigureReferenceBuffer_dialog_EndAddress);

			endAddressText = new Text(top, SWT.SINGLE | SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.minimumWidth = 90;
			data.widthHint = 90;
			endAddressText.setLayoutData(data);
			
			endAddressText.addModifyListener(modifyListener);
		}
		
		{
			GridData buttonGridData = new GridData();
			buttonGridData.horizontalSpan = 2;
			
			final Button checkButton = new Button(top, SWT.CHECK);
			checkButton.setLayoutData(buttonGridData);
			checkButton.setText(CCSDebugUIMessages.ConfigureReferenceBuffer_dialog_CaptureDate);
			checkButton.addSelectionListener(new SelectionListener() {	
				public void widgetSelected(SelectionEvent e) {
					// When checked, the constructor's start and end replace the field text; a null
					// value leaves that field unchanged. When unchecked, the fields go back to the
					// saved texts.
					if (checkButton.getSelection()){
						if (initialStart != null){
							startAddressText.setText(initialStart);
						}
						if (initialEnd != null){
							endAddressText.setText(initialEnd);
						}
					} else {
						restoreWidgetValues();
					}					
				}
				
				public void widgetDefaultSelected(SelectionEvent e) {
									
				}
			});
		}

		// Fills the fields before the dialog shows; with no settings, or no saved key, the fields
		// stay empty.
		restoreWidgetValues();

		final String contextId = "com.ti.ccstudio.debug.ui.setup_reference_buffer_help"; //$NON-NLS-1$
		PlatformUI.getWorkbench().getHelpSystem().setHelp(top, contextId);

		return top;
	}

	private void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String expression = settings.get(START_ADDRESS_ID);
			if (expression != null)
				startAddressText.setText(expression);

			expression = settings.get(END_ADDRESS_ID);
			if (expression != null)
				endAddressText.setText(expression);
		}
	}

	public boolean saveWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// Trimmed text is stored even when empty, so a blank field is remembered as blank.
			String expression = startAddressText.getText().trim();
			settings.put(START_ADDRESS_ID, expression);

			expression = endAddressText.getText().trim();
			settings.put(END_ADDRESS_ID, expression);
		}
		return true;
	}

	protected IDialogSettings getDialogSettings() {
		return dialogSettings;
	}

	/**
	 * If the thread context has a display name, the settings narrow to a sub-section with that
	 * name, created on first use. Each context therefore keeps its own addresses; otherwise the
	 * given settings are used directly.
	 */
	public void setDialogSettings(IDialogSettings settings) {
		this.dialogSettings = settings;
		if (settings == null)
			return;

		String displayName = null;
		if (tdm != null)
			displayName = tdm.getDisplayName();
		if (displayName != null) {
			dialogSettings = settings.getSection(displayName);
			if (dialogSettings == null) {
				dialogSettings = settings.addNewSection(displayName);
			}
		}
	}

	/**
	 * Start is evaluated first, and end only if start succeeded, so a bad start shows one error
	 * and no second one. Equal start and end pass; for example start 0x200 and end 0x100 gives
	 * compareTo < 0, shows the range error and returns false.
	 */
	private boolean hasValidData() {
		startAddressValue = evaluateExpression(startAddressText.getText()
				.trim());
		if (startAddressValue != null) {
			endAddressValue = evaluateExpression(endAddressText.getText()
					.trim());
		}
		if (startAddressValue != null && endAddressValue != null) {
			if (endAddressValue.compareTo(startAddressValue) < 0) {
				MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
						.getActiveShell(), "Error", "Invalid address range."); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
		}
		if (startAddressValue != null && endAddressValue != null)
			return true;

		return false;
	}

	private void saveData() {
	}

	/**
	 * Returns null after showing an error for blank input, a negative value, a missing thread
	 * context, or any exception during evaluation.
	 */
	private BigInteger evaluateExpression(String expression) {

		BigInteger result = null;
		if (expression.trim().length() == 0) {
			MessageDialog
					.openError(
							PlatformUI.getWorkbench().getDisplay()
									.getActiveShell(),
							"Error", "Ensure that the start and end address are valid."); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
							
		try {
			if (tdm != null) {
				result = TIMemoryUIUtil.syncEvaluateExpressionToBigInteger(expression, tdm);
				// Only negative results are rejected; a value of zero passes this check.
				if(result.compareTo(BigInteger.ZERO) < 0) {
					MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Error", //$NON-NLS-1$
								"The start and end address must be bigger than zero. "); //$NON-NLS-1$
					result = null;
				}		
			} else
				MessageDialog
						.openError(
								PlatformUI.getWorkbench().getDisplay()
										.getActiveShell(),
								"Error", "Either the start or the end address cannot be evaluated."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			// Any exception thrown while evaluating is reported with the expression text, and null
			// is returned.
			result = null;
			MessageDialog
					.openError(
							PlatformUI.getWorkbench().getDisplay()
									.getActiveShell(), "Error", "Invalid location: " + expression); //$NON-NLS-1$ //$NON-NLS-2$		
		}
		return result;
	}

	/**
	 * If validation fails, the dialog stays open with its text, and nothing is saved.
	 */
	protected void okPressed() {
		if (hasValidData()) {
			saveData();
			saveWidgetValues();
			super.okPressed();
		}
	}

	/**
	 * Holds the value from the last hasValidData call; after a successful OK, both addresses are
	 * non-null and end is not below start.
	 */
	public BigInteger getStartAddress() {
		return startAddressValue;
	}

	public BigInteger getEndAddress() {
		return endAddressValue;
	}

}
