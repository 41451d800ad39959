/*
 * Builds and reads the single page of the load and save memory wizard. createControl lays out the
 * widgets on a three-column grid, restores the last entries from the dialog settings and calls
 * update, which enables only the fields the chosen file type and operation use. getData, called
 * when the wizard finishes, reads the widgets, evaluates the address and length expressions on the
 * thread context through evaluate and returns the parameters as hex strings. The widget values are
 * stored back only when getData succeeds. formatCombo and appendButton exist only when saving, and
 * pageCombo only when the target has more than one memory page.
 */
package com.ti.ccstudio.debug.ui.memoryView.dialogs;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.ccstudio.debug.ui.memoryView.TIMemoryUIUtil;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.LoadSaveMemoryWizard.LoadSaveMemoryOperationParameters;
import com.ti.debug.engine.IDspValue;

import java.math.BigInteger;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page of the load and save memory wizard: file, file type, TI data format, start address,
 * memory page, length, and the element size and byte swap of raw files.
 */
public class MemoryDumperWizardPage extends WizardPage {

	/**
	 * The file types; Intel HEX files can be loaded only.
	 */
	@SuppressWarnings("nls")
	public enum FileFormatType {
		/**
		 * The labels are what the file type combo shows and what TYPE_ID stores, so restoring a
		 * type matches it by label.
		 */
		TI_DATA("Data"), TI_RAW("Raw"), Coff("COFF"), HEX("Intel Hex"), Binary("Binary");

		private final String label;

		FileFormatType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Parsed with Integer.parseInt in getData; the read-only combo with index 0 selected always
	 * holds one of these numbers.
	 */
	private static final String[] TYPE_SIZES = { "1", "2", "4", "8" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/**
	 * Keys in the page's dialog settings, read by restoreWidgetValues and written by
	 * saveWidgetValues.
	 */
	private static final String PATH_ID = "MemoryDumperWizardPage.PATH_ID"; //$NON-NLS-1$
	private static final String TYPE_ID = "MemoryDumperWizardPage.TYPE_ID"; //$NON-NLS-1$
	private static final String FORMAT_ID = "MemoryDumperWizardPage.FORMAT_ID"; //$NON-NLS-1$
	private static final String ADDRESS_ID = "MemoryDumperWizardPage.ADDRESS_ID"; //$NON-NLS-1$
	private static final String LENGTH_ID = "MemoryDumperWizardPage.LENGTH_ID"; //$NON-NLS-1$
	private static final String PAGE_ID = "MemoryDumperWizardPage.PAGE_ID"; //$NON-NLS-1$
	private static final String TYPE_SIZE_ID = "MemoryDumperWizardPage.TYPE_SIZE_ID"; //$NON-NLS-1$

	private final IAdaptable debugContext;
	private final ThreadDMContext tdm;
	private final boolean load;
	/**
	 * Index i of the file type combo stands for types[i], not FileFormatType.values()[i]. When
	 * saving, HEX is left out, so Binary is at index 3 instead of 4.
	 */
	private final FileFormatType[] types;

	private Text fileText;
	private Combo typeCombo;
	/**
	 * Null when loading; every use checks for null first.
	 */
	private Combo formatCombo;
	private Button appendButton;
	private Text addressText;
	/**
	 * Null unless the debug context reports more than one memory page name.
	 */
	private Combo pageCombo;
	private Text lengthText;
	private Combo typeSizeCombo;
	private Button swapButton;

	public MemoryDumperWizardPage(IAdaptable debugContext, ThreadDMContext tdm, int operation) {
		super("MemoryDumperWizardPage"); //$NON-NLS-1$
		this.debugContext = debugContext;
		this.tdm = tdm;
		load = operation == LoadSaveMemoryWizard.LOAD;
		types = load ? FileFormatType.values()
				: new FileFormatType[] { FileFormatType.TI_DATA, FileFormatType.TI_RAW, FileFormatType.Coff, FileFormatType.Binary };
		setTitle(load ? "Load Memory" : CCSDebugUIMessages.MemorySave_dialog_title); //$NON-NLS-1$
		setDescription(load ? "Load a file into the target's memory." : "Save a range of the target's memory to a file."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void createControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(3, false));

		new Label(top, SWT.NONE).setText("File:"); //$NON-NLS-1$
		fileText = new Text(top, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		fileText.setLayoutData(gd);
		// Recomputes page completion on each edit, so Finish follows the path field.
		fileText.addModifyListener(e -> update());
		Button browse = new Button(top, SWT.PUSH);
		browse.setText("Browse..."); //$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), load ? SWT.OPEN : SWT.SAVE);
			dialog.setFileName(fileText.getText());
			String path = dialog.open();
			if (path != null)
				fileText.setText(path);
		});

		typeCombo = createCombo(top, "File type:"); //$NON-NLS-1$
		for (FileFormatType t : types)
			typeCombo.add(t.toString());
		typeCombo.select(0);
		typeCombo.addListener(SWT.Selection, e -> update());
		if (!load) {
			formatCombo = createCombo(top, "Format:"); //$NON-NLS-1$
			for (IDspValue.SupportedType t : IDspValue.SupportedType.values())
				formatCombo.add(t.name());
			formatCombo.select(0);
			appendButton = createCheck(top, "Append to the file"); //$NON-NLS-1$
		}
		addressText = createText(top, CCSDebugUIMessages.MemoryDumper_dialog_StartAddress);
		// With one page or none, no combo is made and the memory page number keeps its default of
		// 0.
		String[] pageNames = debugContext == null ? null : DebugUIUtils.getMemoryPageNames(debugContext);
		if (pageNames != null && pageNames.length > 1) {
			pageCombo = createCombo(top, CCSDebugUIMessages.MemoryDumper_dialog_MemoryPage);
			pageCombo.setItems(pageNames);
			pageCombo.select(0);
		}
		lengthText = createText(top, CCSDebugUIMessages.MemoryDumper_dialog_Length1);
		typeSizeCombo = createCombo(top, CCSDebugUIMessages.MemoryDumper_dialog_TypeSize);
		typeSizeCombo.setItems(TYPE_SIZES);
		typeSizeCombo.select(0);
		swapButton = createCheck(top, "Swap the bytes of each element"); //$NON-NLS-1$

		// Restoring first lets update enable the fields for the restored file type.
		restoreWidgetValues();
		update();
		setControl(top);
	}

	private Text createText(Composite top, String label) {
		new Label(top, SWT.NONE).setText(label);
		Text text = new Text(top, SWT.SINGLE | SWT.BORDER);
		// Spans the two columns after the label, so each label and field fill a row of the grid.
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return text;
	}

	private Combo createCombo(Composite top, String label) {
		new Label(top, SWT.NONE).setText(label);
		Combo combo = new Combo(top, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return combo;
	}

	private Button createCheck(Composite top, String label) {
		Button button = new Button(top, SWT.CHECK);
		button.setText(label);
		// Spans all three columns because a check box carries its own label.
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		return button;
	}

	private FileFormatType getFileType() {
		// Falls back to the first type while the combo reports no selection (index -1).
		return types[Math.max(0, typeCombo.getSelectionIndex())];
	}

	/**
	 * Program files (COFF, HEX) are loaded at their own addresses; a loaded TI data file may set
	 * no length (then the whole file is loaded), a loaded binary file has no length.
	 */
	private boolean needsAddress() {
		// Loading a COFF or Intel HEX file gives false, so address and page are disabled; saving
		// always gives true.
		return !load || getFileType() == FileFormatType.TI_DATA || getFileType() == FileFormatType.TI_RAW
				|| getFileType() == FileFormatType.Binary;
	}

	private boolean needsLength() {
		// Only a loaded TI data file takes a length; a save always needs one.
		return load ? getFileType() == FileFormatType.TI_DATA : true;
	}

	private void update() {
		FileFormatType type = getFileType();
		if (formatCombo != null) {
			formatCombo.setEnabled(type == FileFormatType.TI_DATA);
			appendButton.setEnabled(type == FileFormatType.TI_DATA);
		}
		addressText.setEnabled(needsAddress());
		if (pageCombo != null)
			pageCombo.setEnabled(needsAddress());
		lengthText.setEnabled(needsLength());
		typeSizeCombo.setEnabled(type == FileFormatType.TI_RAW);
		swapButton.setEnabled(type == FileFormatType.TI_RAW);
		// Clears an error that a failed getData left on the page.
		setErrorMessage(null);
		// Only a non-blank path is checked here; the expressions are checked when Finish runs
		// getData.
		setPageComplete(fileText.getText().trim().length() > 0);
	}

	private void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings == null)
			return;
		if (settings.get(PATH_ID) != null)
			fileText.setText(settings.get(PATH_ID));
		// A stored label the combo lacks is ignored, for example "Intel Hex" saved by a load and
		// restored in a save page.
		if (settings.get(TYPE_ID) != null && typeCombo.indexOf(settings.get(TYPE_ID)) >= 0)
			typeCombo.select(typeCombo.indexOf(settings.get(TYPE_ID)));
		if (formatCombo != null && settings.get(FORMAT_ID) != null && formatCombo.indexOf(settings.get(FORMAT_ID)) >= 0)
			formatCombo.select(formatCombo.indexOf(settings.get(FORMAT_ID)));
		if (settings.get(ADDRESS_ID) != null)
			addressText.setText(settings.get(ADDRESS_ID));
		if (settings.get(LENGTH_ID) != null)
			lengthText.setText(settings.get(LENGTH_ID));
		if (pageCombo != null && settings.get(PAGE_ID) != null && pageCombo.indexOf(settings.get(PAGE_ID)) >= 0)
			pageCombo.select(pageCombo.indexOf(settings.get(PAGE_ID)));
		if (settings.get(TYPE_SIZE_ID) != null && typeSizeCombo.indexOf(settings.get(TYPE_SIZE_ID)) >= 0)
			typeSizeCombo.select(typeSizeCombo.indexOf(settings.get(TYPE_SIZE_ID)));
	}

	private void saveWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings == null)
			return;
		// Runs only from a successful getData, so a failed Finish leaves the earlier settings in
		// place.
		settings.put(PATH_ID, fileText.getText().trim());
		settings.put(TYPE_ID, typeCombo.getText());
		if (formatCombo != null)
			settings.put(FORMAT_ID, formatCombo.getText());
		settings.put(ADDRESS_ID, addressText.getText().trim());
		settings.put(LENGTH_ID, lengthText.getText().trim());
		if (pageCombo != null)
			settings.put(PAGE_ID, pageCombo.getText());
		settings.put(TYPE_SIZE_ID, typeSizeCombo.getText());
	}

	/**
	 * Evaluates the expression on the core; null after showing why it failed.
	 */
	private BigInteger evaluate(String label, String expression) {
		BigInteger value = null;
		String error = null;
		try {
			// The exception's message becomes the error text shown on the page.
			value = TIMemoryUIUtil.syncEvaluateExpressionToBigInteger(expression, tdm);
		} catch (Exception e) {
			error = e.getMessage();
		}
		// A negative result is rejected as well as a failed evaluation.
		if (value == null || value.signum() < 0) {
			// For example, a start address label followed by "cannot be evaluated: foo" when no
			// message was given.
			setErrorMessage(label + " " + (error != null ? error : "cannot be evaluated: " + expression)); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return value;
	}

	/**
	 * The parameters entered; null, with the reason shown on the page, when an address or a
	 * length cannot be evaluated.
	 */
	LoadSaveMemoryOperationParameters getData() {
		FileFormatType type = getFileType();
		LoadSaveMemoryOperationParameters data = new LoadSaveMemoryOperationParameters();
		data.setPrefix(load ? "MemoryLoad" : "MemorySave"); //$NON-NLS-1$ //$NON-NLS-2$
		data.setOperation(load ? LoadSaveMemoryWizard.LOAD : LoadSaveMemoryWizard.SAVE);
		data.setPath(fileText.getText().trim());
		data.setFileType(type);
		// When loading, the format is the file type itself, so getFormatTypeIndex gives 0. When
		// saving, the combo was filled from SupportedType.values() in order, so its index picks
		// the matching constant.
		data.setFormat(formatCombo == null ? type : IDspValue.SupportedType.values()[formatCombo.getSelectionIndex()]);
		data.setAppend(appendButton != null && appendButton.getSelection());
		// Set even when the type size combo is disabled; only raw files use it.
		data.setTypeSize(Integer.parseInt(typeSizeCombo.getText()));
		data.setSwapped(swapButton.getSelection());
		if (needsAddress()) {
			// A null result ends getData with the error already shown, which keeps the wizard
			// open.
			BigInteger address = evaluate(CCSDebugUIMessages.MemoryDumper_dialog_StartAddress, addressText.getText().trim());
			if (address == null)
				return null;
			// An address expression such as 0x8000 evaluates to 32768 and is stored as "8000", hex
			// without a prefix.
			data.setAddressList(new String[] { address.toString(16) });
			if (pageCombo != null)
				data.setMemoryPageNumber(DebugUIUtils.getMemoryPageNumber(debugContext, pageCombo.getText()));
		}
		BigInteger length = BigInteger.ZERO;
		// A blank length is skipped only when loading, so a loaded TI data file without a length
		// keeps zero. When saving, the length is evaluated even if blank.
		if (needsLength() && (!load || lengthText.getText().trim().length() > 0)) {
			length = evaluate(CCSDebugUIMessages.MemoryDumper_dialog_Length1, lengthText.getText().trim());
			if (length == null)
				return null;
		}
		// Always set; "0" when no length applies, for example when loading a COFF file.
		data.setDataSizeList(new String[] { length.toString(16) });
		// Stored last, after every expression evaluated, so only entries that worked are
		// remembered.
		saveWidgetValues();
		return data;
	}
}
