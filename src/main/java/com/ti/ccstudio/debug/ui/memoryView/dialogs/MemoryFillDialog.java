/*
 * Collects a memory fill request (start address expression, optional memory page, length, fill
 * value and element type) and returns it as a
 * LoadSaveMemoryWizard.LoadSaveMemoryOperationParameters. createDialogArea builds the widgets and
 * restores the last entries from the settings passed to setDialogSettings. Pressing OK validates
 * address, then size, then value, evaluating each against the thread context captured at
 * construction. It then copies the results into fields and stores the widget text. getData reads
 * those fields only when the return code is OK, so it is meant to be called after the dialog
 * closes. The 8-bit types are hidden while the chosen page's addressable size is above one.
 */
package com.ti.ccstudio.debug.ui.memoryView.dialogs;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.ccstudio.debug.ui.memoryView.TIMemoryUIUtil;
import com.ti.debug.engine.IDspValue;

import java.math.BigInteger;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

public class MemoryFillDialog extends SelectionDialog {

	/**
	 * Settings keys shared by saveWidgetValues and restoreWidgetValues; each holds raw widget
	 * text, not evaluated numbers.
	 */
	public static final String STORE_DATA_VALUE_STRING_ID = "MemoryFillDialog.STORE_DATA_VALUE_STRING_ID";
	
	public static final String STORE_SIZE_STRING_ID = "MemoryFillDialog.STORE_SIZE_ID";
	
	public static final String STORE_PAGE_ID = "MemoryFillDialog.STORE_PAGE_ID";
	
	public static final String STORE_TYPE_SIZE_ID = "MemoryFillDialog.STORE_TYPE_SIZE_ID";
	
	public static final String STORE_ADDRESS_EXPRESSION_ID = "MemoryFillDialog.STORE_ADDRESS_EXPRESSION_ID";
	
	/**
	 * Context passed by the caller, used for page names, page numbers, addressable size and
	 * address width; when null, no page combo is built and isSizeValid skips its range check.
	 */
	private IAdaptable fCurrentDebugContext;
	
	/**
	 * Taken from the active debug thread once, at construction; when null, address and data value
	 * validation report an error instead of evaluating.
	 */
	private ThreadDMContext fCurrentDMContext;
	
	/**
	 *  TypeSize enumeration: display name, type number and debug engine value type.
	 *
	 */
	@SuppressWarnings("nls")
	protected enum TypeSize {
		// Default must come first; the type combo uses index 0 as the default selection.
		DEFAULT("Default word size", -1, IDspValue.Type.UINT),
		CHAR("Char", 0, IDspValue.Type.CHAR),
		UCHAR("Unsigned Char", 1, IDspValue.Type.UCHAR),
		SHORT("Short", 2, IDspValue.Type.SHORT),
		USHORT("Unsigned Short", 3, IDspValue.Type.USHORT),
		ENUM("Enum", 4, IDspValue.Type.ENUM),
		INT("Int", 6, IDspValue.Type.INT),
		UINT("Unsigned Int", 7, IDspValue.Type.UINT),
		LONG("Long", 8, IDspValue.Type.LONG),
		ULONG("Unsigned Long", 9, IDspValue.Type.ULONG),
		POINTER("Pointer", 11, IDspValue.Type.POINTER),

		INT_8("8 bit integer", 12, IDspValue.Type.DATA8),
		INT_16("16 bit integer", 14, IDspValue.Type.DATA16),
		INT_24("24 bit integer", 16, IDspValue.Type.DATA24),
		INT_32("32 bit integer", 18, IDspValue.Type.DATA32),
		INT_40("40 bit integer", 20, IDspValue.Type.LONG),
		INT_48("48 bit integer", 22, IDspValue.Type.DATA48),
		INT_64("64 bit integer", 24, IDspValue.Type.DATA64),

		UINT_8("8 bit unsigned integer", 13, IDspValue.Type.UDATA8),
		UINT_16("16 bit unsigned integer", 15, IDspValue.Type.UDATA16),
		UINT_24("24 bit unsigned integer", 17, IDspValue.Type.UDATA24),
		UINT_32("32 bit unsigned integer", 19, IDspValue.Type.UDATA32),
		UINT_40("40 bit unsigned integer", 21, IDspValue.Type.LONG),
		UINT_48("48 bit unsigned integer", 23, IDspValue.Type.DATA48),
		UINT_64("64 bit unsigned integer", 25, IDspValue.Type.UDATA64),
		
		LONGLONG("long long", 30, IDspValue.Type.LONGLONG),
		ULONGLONG("unsigned long long", 31, IDspValue.Type.ULONGLONG),
			
		FLOAT("float", 32, IDspValue.Type.FLOAT),
		FLOAT_32("32 bit IEEE single precision float", 34, IDspValue.Type.IEEE_FLOAT),
		
		DOUBLE("double", 36, IDspValue.Type.DOUBLE),
		DOUBLE_64("64 bit IEEE double precision float", 38, IDspValue.Type.IEEE_DOUBLE),
		LONGDOUBLE("long double", 40, IDspValue.Type.LDOUBLE);
		
		
		private final String formatName;

		private final int type;
		
		private final IDspValue.Type dspValueType;

		TypeSize(String formatName, int type, IDspValue.Type dspValueType) {
			this.formatName = formatName;
			this.type = type;
			this.dspValueType = dspValueType;
		}

		public String getFormatName() {
			return formatName;
		}

		/**
		 * Returns the numeric type code, not a byte count; DEFAULT gives -1, and getData passes
		 * the code on as the type size.
		 */
		public int getSize() {
			return type;
		}
		
		public IDspValue.Type getDspValueType(){
			return dspValueType;
		}
	}
	
	private Text startAddressText = null;
	/**
	 * Hex digits without prefix, set by isAddressValid and null after a failed evaluation;
	 * isSizeValid and getData both read it.
	 */
	private String  startAddressValueAsString = null;
	
	private Combo pageText  = null;
	/**
	 * Stays 0 when there is no page combo, so getData then reports page 0.
	 */
	private int memoryPage = 0;
	
	private Combo typeSizeText = null;
	private int   typeSize = 0;
	private IDspValue.Type  dspValueType;
	
	private Text dataSizeText = null;
	private String dataSizeValue = null;
	
	private Text dataValueText = null;
	/**
	 * Set by isDataValueValid and copied to fillValue by saveData only after all checks pass.
	 */
	private String dataValueAsString = null;
	private String fillValue = null;
	
	@SuppressWarnings("nls")
	@Override
	protected void okPressed() {
		// Each failed check has already shown its own error and the dialog stays open; saveData
		// must follow validation because it reads the address and value strings the checks
		// produce, and super.okPressed sets the OK return code that getData requires.
		if (hasValidData()) {
			saveData();
			saveWidgetValues();
			super.okPressed();
		}
	}

	/**
	 * Null unless setDialogSettings is called before the dialog area is built; while null nothing
	 * is restored or saved.
	 */
	private IDialogSettings dialogSettings = null;

	protected IDialogSettings getDialogSettings() {
		return dialogSettings;
	}

	public void setDialogSettings(IDialogSettings dialogSettings) {
		this.dialogSettings = dialogSettings;
	}

	/**
	 * Enables OK only while address, size and value are all non-empty; whitespace-only text still
	 * enables it, and validation catches that later. The null check covers modify events fired
	 * while restoring values, before the button bar exists.
	 */
	private ModifyListener modifyListener = new ModifyListener() {
		public void modifyText (ModifyEvent e)
		{
			Button b = getOkButton ();
			
			if (b != null) {
				b.setEnabled (startAddressText.getText ().length () > 0 && dataSizeText.getText ().length () > 0
						&& dataValueText.getText ().length () > 0);
			}
		}
	};
	
	public MemoryFillDialog (Shell parentShell, IAdaptable currentContext)
	{
		super (parentShell);
		
		this.fCurrentDebugContext = currentContext;
		// The thread context is fixed here, so a thread change while the dialog is open does not
		// affect evaluation.
		this.fCurrentDMContext = DebugUIUtils.getActiveDebugThreadDMContext();

		setTitle(CCSDebugUIMessages.MemoryFill_dialog_title);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Two-column grid, one label and one control per row: address, page (only with several
		// pages), length, fill value, then type.
		Composite top = (Composite) super.createDialogArea (parent);

		((GridLayout) top.getLayout ()).numColumns = 2;

		// Create a label and text box for start address entry.
		Label startAddressLabel = new Label (top, SWT.NONE);
		startAddressLabel.setText (CCSDebugUIMessages.MemoryDumper_dialog_StartAddress);
		startAddressText = new Text (top, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.minimumWidth = 90;
		gd.widthHint = 90;
		startAddressText.setLayoutData (gd);
		startAddressText.addModifyListener (modifyListener);

		// Create a label and dropdown box for memory page selection.
		String[] memoryPageNames = null;
		if (this.fCurrentDebugContext != null)
		{
			memoryPageNames = DebugUIUtils.getMemoryPageNames(this.fCurrentDebugContext);
		}
		// With one page name or none, pageText stays null and every later page lookup falls back
		// to page 0.
		if ((memoryPageNames != null) && (memoryPageNames.length > 1))
		{
			Label memoryPageLabel = new Label (top, SWT.NONE);
			memoryPageLabel.setText (CCSDebugUIMessages.MemoryDumper_dialog_MemoryPage);
			pageText = new Combo (top, SWT.READ_ONLY | SWT.DROP_DOWN);
			pageText.setLayoutData (new GridData(GridData.FILL_HORIZONTAL));
			for (int i = 0; i < memoryPageNames.length; ++i)
			{
				pageText.add(memoryPageNames[i]);
			}
			pageText.select (0);			
			pageText.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {				
					// Runs on each user page change: looks up the page number and its addressable
					// size, hiding the 8-bit types when it is above one and re-inserting them
					// otherwise.
					int memoryPageNumber = DebugUIUtils.getMemoryPageNumber(
							fCurrentDebugContext,
							pageText.getText());
					if (DebugUIUtils.getAddressableSize(
							MemoryFillDialog.this.fCurrentDebugContext,
							memoryPageNumber) > 1)
					{
						// Delete 8-bit fill items
						if ((typeSizeText.getText().equals(TypeSize.INT_8.getFormatName())) ||
								typeSizeText.getText().equals(TypeSize.UINT_8.getFormatName())) {
							// Falls back to the default entry before the removal below, so the
							// combo is not left showing a type that no longer exists.
							typeSizeText.select(0);
						}
						if (typeSizeText.indexOf(TypeSize.INT_8.getFormatName()) != -1) {
							typeSizeText.remove(TypeSize.INT_8.getFormatName());
						}
						if (typeSizeText.indexOf(TypeSize.UINT_8.getFormatName()) != -1) {
							typeSizeText.remove(TypeSize.UINT_8.getFormatName());
						}
					}
					else
					{
						// Add 8-bit fill items
						if (typeSizeText.indexOf(TypeSize.INT_8.getFormatName()) == -1) {
							// INT_8 must go back first: with both 8-bit entries gone, 30 items
							// remain, INT_8 returns at ordinal 11 after POINTER, and only then is
							// index 18 right for UINT_8; inserting UINT_8 first would put it after
							// UINT_16.
							typeSizeText.add(TypeSize.INT_8.getFormatName(), TypeSize.INT_8.ordinal());
						}
						if (typeSizeText.indexOf(TypeSize.UINT_8.getFormatName()) == -1) {
							typeSizeText.add(TypeSize.UINT_8.getFormatName(), TypeSize.UINT_8.ordinal());
						}
					}					
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		} 	
		// Create a label and text box for size entry.
		Label dataSizeLabel = new Label (top, SWT.NONE);
		dataSizeLabel.setText (CCSDebugUIMessages.MemoryDumper_dialog_Length1);
		dataSizeText = new Text (top, SWT.SINGLE | SWT.BORDER);
		dataSizeText.setLayoutData (new GridData(GridData.FILL_HORIZONTAL));
		dataSizeText.addModifyListener (modifyListener);
		
		// Create a label and text box for data value entry.
		Label dataValueLabel = new Label (top, SWT.NONE);
		dataValueLabel.setText (CCSDebugUIMessages.MemoryDumper_dialog_FillData);
		dataValueText = new Text (top, SWT.SINGLE | SWT.BORDER);
		dataValueText.setLayoutData (new GridData(GridData.FILL_HORIZONTAL));
		dataValueText.addModifyListener (modifyListener);
		
		// Create a label and dropdown box for type size selection.
		Label typeSizeLabel = new Label (top, SWT.NONE);
		typeSizeLabel.setText (CCSDebugUIMessages.MemoryDumper_dialog_TypeSize);
		typeSizeText = new Combo (top, SWT.READ_ONLY | SWT.DROP_DOWN);
		typeSizeText.setLayoutData (new GridData(GridData.FILL_HORIZONTAL));
		// Filled in enum order, so each entry's index equals its ordinal until 8-bit entries are
		// removed; select(0) shows DEFAULT.
		for (TypeSize f : TypeSize.values()) {
			typeSizeText.add(f.getFormatName());
		}
		typeSizeText.select(0);	
		typeSizeText.setEnabled(true);
		
		// Restore start address and size fields
		restoreWidgetValues();		
		
		// Add context sensitive help.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
				top, "com.ti.ccstudio.debug.ui.MemoryFill_help");//$NON-NLS-1$

		return top;
	}
	
	/**
	 * Initialize the address and size fields to default values or what was last
	 * entered by the user.
	 */
	@SuppressWarnings("nls")
	private void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
		
			// Restore the address expression string
			int memoryPageNumber = 0;  
			String expressionString = settings.get(STORE_ADDRESS_EXPRESSION_ID);
			if (expressionString != null) {
				startAddressText.setText(expressionString);
			}
			
			String size = settings.get (STORE_SIZE_STRING_ID);
			if (null != size) {
				dataSizeText.setText (size);
			}
			
			// A page is only restored when the combo exists; the stored name selects a matching
			// item, and the page number is read back from whatever the combo then shows.
			if (pageText != null) {
				String page = settings.get (STORE_PAGE_ID);
				if (null != page) {
					pageText.setText (page);
				}	
				memoryPageNumber = DebugUIUtils.getMemoryPageNumber(
						this.fCurrentDebugContext,
						pageText.getText());
			} 
			
			String typeSize = settings.get (STORE_TYPE_SIZE_ID);
			if (null != typeSize) {
				// The type is restored before the pruning below, so a stored 8-bit type on a page
				// with addressable size above one falls back to the default entry.
				typeSizeText.setText (typeSize);
			}
			
			// Repeats the page listener's pruning because setting combo text from code does not
			// fire selection events; with no page combo this checks page 0.
			if (DebugUIUtils.getAddressableSize(
					MemoryFillDialog.this.fCurrentDebugContext,
					memoryPageNumber) > 1)
			{
				if (typeSizeText.getText().equals(TypeSize.INT_8.getFormatName()) ||
						typeSizeText.getText().equals(TypeSize.UINT_8.getFormatName())) {
					typeSizeText.select(0);
				}
				if (typeSizeText.indexOf(TypeSize.INT_8.getFormatName()) != -1) {
					typeSizeText.remove(TypeSize.INT_8.getFormatName());
				}
				if (typeSizeText.indexOf(TypeSize.UINT_8.getFormatName()) != -1) {
					typeSizeText.remove(TypeSize.UINT_8.getFormatName());
				}
			}
						
			String dataValue = settings.get (STORE_DATA_VALUE_STRING_ID);
			if (null != dataValue) {
				dataValueText.setText (dataValue);
			}
		}
	}

	/**
	 * Save the address and size fields.
	 * 
	 * @return always true
	 */
	public boolean saveWidgetValues() {
		IDialogSettings settings = getDialogSettings ();
		
		if (settings != null) {
			// Save the address expression string
			String expressionString = startAddressText.getText().trim();
			// Only the address is trimmed; the other fields are stored exactly as typed.
			settings.put(STORE_ADDRESS_EXPRESSION_ID, expressionString);
			
			String size = dataSizeText.getText();
			settings.put (STORE_SIZE_STRING_ID, size);
			
			// Without a page combo the page key is left untouched, so an earlier stored page
			// survives.
			if (pageText != null) {
				String page = pageText.getText();
				settings.put (STORE_PAGE_ID, page);
			}  
						
			String typeSize = typeSizeText.getText();
			settings.put (STORE_TYPE_SIZE_ID, typeSize);
			
			String dataValue = dataValueText.getText();
			settings.put (STORE_DATA_VALUE_STRING_ID, dataValue);
		}

		return true;
	}
	
	/**
	 * Return true if all of the data fields entered on the dialog are valid.
	 * 
	 * Note: Validation functions are called in an specific order to avoid multiple error
	 * messages and enforce a priority in the user's error check.
	 * 
	 * @return boolean indicating if all fields have valid values.
	 */
	private boolean hasValidData() {
		// Keep functions in the order of operations for error processing
		boolean isValid = isAddressValid();
		
		// Each check runs only if the previous passed, so at most one error dialog appears per OK;
		// isSizeValid needs the address string isAddressValid sets.
		if (isValid) {
			isValid = isSizeValid();
		}
		
		if (isValid) {
			isValid = isDataValueValid();
		}
				
		return isValid;
	}
	
	private void saveData() {
		if (pageText != null) {
			// Without a page combo, memoryPage keeps its previous value, initially 0.
			memoryPage = DebugUIUtils.getMemoryPageNumber(
					fCurrentDebugContext,
					pageText.getText());
		}
		
		// The length goes on as the entered text, not the number isSizeValid evaluated from it.
		dataSizeValue = dataSizeText.getText();
		TypeSize ts = getTypeSize(typeSizeText.getText());
		// getTypeSize matches by display name against the read-only combo's text; for example
		// "Unsigned Int" yields code 7 and type UINT.
		typeSize = ts.getSize();
		dspValueType = ts.getDspValueType();
		fillValue = dataValueAsString;
	}
	
	// Returns true if the address is valid and stores it as a hex string, otherwise false.
	@SuppressWarnings("nls")
	private boolean isAddressValid() {

		boolean isValid = false;

		String expressionString = startAddressText.getText().trim();
		// Blank or whitespace-only input fails before any evaluation.
		if (expressionString.trim().length() == 0) {
			MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
					.getActiveShell(), "Error", "Location is not entered.");
			return isValid;
		}

		try {
			if (fCurrentDMContext != null) {
				BigInteger address = TIMemoryUIUtil
						.syncEvaluateExpressionToBigInteger(expressionString,
								fCurrentDMContext);
				if (address != null
						&& address.compareTo(BigInteger.ZERO) >= 0) {
					// A non-negative result is kept as base-16 digits without prefix, e.g. an
					// expression evaluating to 4096 is stored as "1000".
					startAddressValueAsString = address.toString(16);
					isValid = true;
				} else {
					startAddressValueAsString = null;
					MessageDialog.openError(PlatformUI.getWorkbench()
							.getDisplay().getActiveShell(), "Error",
							"Location must be bigger than zero. ");
				}

			} else {
				startAddressValueAsString = null;
				MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
						.getActiveShell(), "Error",
						"Location cannot be evaluated.");
				isValid = false;
			}
		} catch (Exception e) {
			// Any exception during evaluation clears the stored address and shows the entered text
			// in the error.
			startAddressValueAsString = null;
			MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
					.getActiveShell(), "Error", "Invalid location: "
					+ expressionString);
			isValid = false;
		}

		return isValid;
	}
	
	private boolean isSizeValid() {
		if (!dataSizeText.isEnabled()) {
			return true;
		}
		
		boolean isValid = true;
		
		String expressionString = dataSizeText.getText ().trim();
		try {
			// Evaluated against the thread context, like the address, so symbols and arithmetic
			// are accepted.
			BigInteger sizeValue = TIMemoryUIUtil.syncEvaluateExpressionToBigInteger(expressionString, fCurrentDMContext);

			if (sizeValue != null)
			{
				// Zero or negative sizes are rejected, but the method continues, so the range
				// check below still runs.
				if (sizeValue.compareTo(BigInteger.ZERO) <= 0) {
					isValid = false;
					
					MessageDialog.openError (
							PlatformUI.getWorkbench ().getDisplay ().getActiveShell (),
							"Error", "Size must be bigger than zero."); //$NON-NLS-1$ //$NON-NLS-2$				
				}
			}
			
			// The page shown in the combo sets the address width; without a combo page 0 is used.
			int memoryPageNumber = (pageText == null)
					? 0
					: DebugUIUtils.getMemoryPageNumber(
						this.fCurrentDebugContext,
						pageText.getText());
			if (fCurrentDebugContext != null) {
				// The address space ends at 2^bits; the fill must fit below it. Example: on a
				// 16-bit page starting at 0xFFF0, 65536 - 65520 = 16, so size 16 passes and size
				// 17 fails.
				BigInteger bigAddressSize = (BigInteger.valueOf(2)).pow(
				DebugUIUtils.getAddressSizeInBits(fCurrentDebugContext, memoryPageNumber));
			
				if ((startAddressValueAsString == null) || 
						((bigAddressSize.subtract(new BigInteger(startAddressValueAsString, 16))).compareTo(sizeValue) < 0)) {
					isValid = false;
					
					MessageDialog.openError (
							PlatformUI.getWorkbench ().getDisplay ().getActiveShell (),
							"Error", "Invalid address range."); //$NON-NLS-1$ //$NON-NLS-2$				
				}
			}
		} catch (Exception e) {
			// Any evaluation or parse failure, including in the range check, is reported as an
			// invalid size.
			isValid = false;
			
			MessageDialog.openError (
					PlatformUI.getWorkbench ().getDisplay ().getActiveShell (),
					"Error", "Invalid size."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return isValid;
	}
	
	// Returns true if the data value is valid and stores it as a hex string, otherwise false.
	@SuppressWarnings("nls")
	private boolean isDataValueValid() {

		boolean isValid = false;

		String expressionString = dataValueText.getText().trim();
		if (expressionString.trim().length() == 0) {
			MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
					.getActiveShell(), "Error", "Data Value is not entered.");
			return isValid;
		}

		try {
			
			// Cleared first so a value from an earlier OK attempt cannot survive a failed
			// evaluation.
			dataValueAsString = null;		
			if (fCurrentDMContext != null) {
				BigInteger dataValueQuery = TIMemoryUIUtil
						.syncEvaluateExpressionToBigInteger(expressionString,
								fCurrentDMContext);
				if (dataValueQuery != null) {
					// Kept as the decimal text of its 64 bits, which Long.decode() in getData() reads
					// back. For example, 255 is stored as "255" and -1 as "-1".
					dataValueAsString = Long.toString(dataValueQuery.longValue());
					isValid = true;
				} 
			} 
			
			// One message covers both a missing thread context and an evaluation that returned
			// null.
			if (dataValueAsString == null) {
				MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
						.getActiveShell(), "Error",
						"Data Value cannot be evaluated.");
				isValid = false;
			}

		} catch (Exception e) {
			// Unlike the address error, this one shows the exception message rather than the
			// entered text.
			MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
					.getActiveShell(), "Error", "Data Value is invalid. "
					+ e.getMessage());

			isValid = false;
		}

		return isValid;
	}

	public LoadSaveMemoryWizard.LoadSaveMemoryOperationParameters getData() {
		
		LoadSaveMemoryWizard.LoadSaveMemoryOperationParameters memOpData = null;
		
		// Returns null unless the dialog closed with OK, since only then have the fields been
		// filled by saveData.
		int result = getReturnCode();

		if (result == Window.OK) {		
			memOpData = new LoadSaveMemoryWizard.LoadSaveMemoryOperationParameters();
			
			memOpData.setPrefix("MemoryFill"); //$NON-NLS-1$
			memOpData.setOperation(3); 
			
			String[] addressList = new String[1];
			// A single-entry address list holding the hex digits from isAddressValid.
			addressList[0] = startAddressValueAsString;
			memOpData.setAddressList(addressList);
			String[] dataSizeList = new String [1];
			dataSizeList[0] = dataSizeValue;
			memOpData.setDataSizeList (dataSizeList);
			memOpData.setTypeSize(typeSize);
			memOpData.setDspValueType(dspValueType);
			memOpData.setMemoryPageNumber(memoryPage);
			// Long.decode reads back the decimal text written by isDataValueValid, negative values
			// included.
			memOpData.setFillData(Long.decode(fillValue));	
		}

		return memOpData;
	}
	
	private TypeSize getTypeSize(String typeName) {
		// Linear search by display name; returns null when no constant matches.
		for (TypeSize ts : TypeSize.values()) {
			if (ts.getFormatName().equals(typeName)) return ts;
		}
		return null;
	}
	

}
