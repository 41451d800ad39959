/*
 * Shows a dialog that picks a program file and, for symbol operations, a code offset and a data
 * offset. The file combo is filled from the most-recently-used programs list, which the serializer
 * loads just before the combo is built, and either browse button can replace its text. On OK the
 * path must name an existing file; for symbol operations the offsets are then saved to the plugin
 * preferences and parsed into BigIntegers. The choice is then pushed onto the list through addTop
 * and stored. After the dialog closes, callers read the result through getData, which copies the
 * path and offsets into a Data object.
 */
package com.ti.ccstudio.debug.ui.dialogs;

import com.ti.ccstudio.debug.internal.MRUProgramsList;
import com.ti.ccstudio.debug.internal.MRUProgramsList.SerializedData;
import com.ti.ccstudio.debug.internal.ui.MRUProgramsListSerializer;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoadProgramDialog extends Dialog
{
	/**
	 * Parallel to PROGRAM_FILE_NAMES: filter i of the file dialog uses pattern i under name i, and
	 * one filter can join several patterns with semicolons.
	 */
	public static final String[] PROGRAM_FILE_EXTENSIONS = {"*.out;*.axf;*.x*;*.hex;*.i*;*.txt;*.elf", "*"};//$NON-NLS-1$ //$NON-NLS-2$
	public static final String[] PROGRAM_FILE_NAMES = {"Program Files (*.out;*.axf;*.x*;*.hex;*.i*;*.txt;*.elf)", "All Files (*)"};  //$NON-NLS-2$     //$NON-NLS-1$

    private String dlgTitle;
	private Combo outFileBox;
	private String outFilePath = "";   //$NON-NLS-1$

    /**
     * One Text per offset, indexed by CodeOffsetIndex and DataOffsetIndex; null until addEditBoxes
     * runs while the dialog area is built.
     */
    Text[] editBoxes;
    /**
     * Sizes editBoxes, intData and the copy in Data, so editLabels and editLabelsSerializedName
     * must hold at least this many entries.
     */
    static int editFieldsCount = 2;

    static int CodeOffsetIndex = 0;
    static int DataOffsetIndex = 1;

    /**
     * Parallel to editLabelsSerializedName by offset index: the label shown beside a field and the
     * preference key that keeps its text.
     */
    private String[] editLabels = {"Code offset",     "Data offset"};
    private String[] editLabelsSerializedName = {"MODULES_CODE_OFFSET", "MODULES_DATA_OFFSET"};
    /**
     * Parsed offsets start at zero and are only overwritten by okPressed when symbolsOperation is
     * true, so a load without symbols reports zero offsets.
     */
    private BigInteger[] intData = new BigInteger[editFieldsCount];

    final boolean symbolsOperation;
    final boolean addSymbols;
    final String isa;
    final ArrayList<String> threadIds;

	public LoadProgramDialog(Shell parentShell,
			                 String title,
			                 boolean symbolsOperation,
			                 boolean addSymbols,
			                 String isa,
			                 ArrayList<String> threadIds) {
		super(parentShell);
		for (int i = 0; i < intData.length; i++)
		{
			intData[i] = BigInteger.ZERO;
		}
		this.dlgTitle = title;
		this.symbolsOperation  = symbolsOperation;
		this.addSymbols = addSymbols;
		this.isa = isa;
		this.threadIds = threadIds;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
	    Composite composite = (Composite) super.createDialogArea(parent);
		return createControls(composite);
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(dlgTitle);
	}

    private Composite createControls(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gd);
        // Four columns: the first row holds the label, combo and two buttons, and each offset row
        // holds a label and a text field spanning the other three.
        composite.setLayout(new GridLayout(4, false));

        Label label = new Label(composite, SWT.NONE);
        label.setText("Program file");
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        outFileBox = new Combo(composite, SWT.DROP_DOWN | SWT.SIMPLE | SWT.BORDER);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 300;

        outFileBox.setLayoutData(gd);

        // Merges the stored entries into the list before it is read, so the combo also shows
        // programs chosen earlier.
        MRUProgramsListSerializer.instance().addSerializedEntries();
        for (SerializedData outFile : MRUProgramsList.instance().mruOutFiles)
        {
            outFileBox.add(outFile.path);
        }

        outFileBox.setText(MRUProgramsList.instance().mruOutFiles.get(0).path);

        Button browse = new Button(composite, SWT.PUSH);
        browse.setText("Browse...");
        browse.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        browse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                FileDialog fileDialog;
                fileDialog = new FileDialog(getShell(), SWT.NONE);
                fileDialog.setFilterExtensions(PROGRAM_FILE_EXTENSIONS);
                fileDialog.setFilterNames(PROGRAM_FILE_NAMES);
                // The current combo text is the starting path; a cancelled dialog returns null and
                // leaves the combo as it was.
                fileDialog.setFilterPath(outFileBox.getText());
                String text = fileDialog.open();
                if (text != null)
                {
                    outFileBox.setText(text);
                }
            }
        });


        Button browseProject = new Button(composite, SWT.PUSH);
        browseProject.setText("Browse project...");
        browseProject.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        browseProject.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                BrowseProgramsInWorkspaceDialog dlg = new BrowseProgramsInWorkspaceDialog();
                // A null or empty result means nothing was chosen, and the combo is left
                // unchanged.
                String outFile = dlg.open(LoadProgramDialog.this.getShell(), isa);
                if (outFile != null && !outFile.equals(""))   //$NON-NLS-1$
                {
                    outFileBox.setText(outFile);
                }
            }
        });

        addEditBoxes(composite);
        // Must follow addEditBoxes because it uses editBoxes; the offset fields are disabled
        // unless this is a symbol operation.
        toggleAllControls();
        return composite;
    }

    @SuppressWarnings("boxing")
	private void toggleAllControls() {
		for (int i = 0; i < editFieldsCount; i++) {
			editBoxes[i].setEnabled(symbolsOperation);
		}
	}

	private void addEditBoxes(Composite parent)
	{
	    editBoxes = new Text[editFieldsCount];

	    for (int i = 0; i < editFieldsCount; i++)
	    {
	    	Label label = new Label(parent, SWT.NONE);
	    	label.setText(editLabels[i]);

	    	editBoxes[i] = new Text(parent,  SWT.SINGLE | SWT.BORDER);
	        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
	        gd.widthHint = 100;
	        editBoxes[i].setLayoutData(gd);

	        String textBoxValue = ""; //$NON-NLS-1$
	        // Outside symbol operations the fields start empty, and their preference values are
	        // neither read here nor written by okPressed.
	        if (symbolsOperation)
	        	textBoxValue = getStringProp(editLabelsSerializedName[i]);

	        editBoxes[i].setText(textBoxValue);
	    }
	}


	@Override
	@SuppressWarnings("boxing")
	protected void okPressed()
	{
		// An empty path, or one naming no file, is refused and the dialog stays open.
		if (!new File(outFileBox.getText().trim()).isFile())
		{
			MessageDialog.openError(getShell(), dlgTitle, "The program file does not exist: " + outFileBox.getText()); //$NON-NLS-1$
			return;
		}
		// The preference values are written before any parsing, so text refused below is still
		// kept in the preferences.
		if (symbolsOperation)
		{
			// store the offsets in the preferences
			for (int i = 0; i < editFieldsCount; i++)
		    	setStringProp(editLabelsSerializedName[i], editBoxes[i].getText());

	        // get int data
	        for (int i = 0; i < editFieldsCount; i++)
	    	{
	            String s = editBoxes[i].getText();
	            // A "0x" or "0X" prefix selects hex, e.g. "0x1F" gives 31. Any other text is parsed
	            // as decimal.
	            if (s.toLowerCase().startsWith("0x")) //$NON-NLS-1$
	            {
	               // Input of just "0x" leaves an empty string here, which BigInteger rejects, so
	               // it is handled as the empty case below.
	               s = s.substring(2);

	               // An empty value keeps the slot's earlier value, which is zero on first use. Any
	               // other unparsable value is refused and the dialog stays open.
	               try {
	                   intData[i] = new BigInteger(s, 16);
  	               }
  	               catch (NumberFormatException e) {
  	                   if (!s.isEmpty()) {
  	                       invalidOffset(i);
  	                       return;
  	                   }
  	           	   }
	            }
	            else {
	                try {
	                   // Decimal parsing accepts a sign, so "-16" gives -16, but it does not trim,
	                   // so " 16" is refused as not a number.
	                   intData[i] = new BigInteger(s);
	               }
	               catch (NumberFormatException e) {
	                   if (!s.isEmpty()) {
	                       invalidOffset(i);
	                       return;
	                   }
	           	   }
	            }
	    	}
		}

		// The path is kept untrimmed, even though the existence check used a trimmed copy.
		outFilePath = outFileBox.getText();

		// The entry records the raw offset text, not the parsed values, along with the operation
		// flags and thread ids.
		SerializedData serializedData = new SerializedData(outFilePath,
				                                           this.symbolsOperation,
				                                           this.addSymbols,
				                                           editBoxes[0].getText(),
				                                           editBoxes[1].getText(),
				                                           threadIds);
		MRUProgramsList.instance().addTop(serializedData);
		MRUProgramsListSerializer.instance().store();
		// Reached only after every check passes; the base class sets the OK return code and closes
		// the dialog.
		super.okPressed();
	}

	private void invalidOffset(int i)
	{
		// For example, "abc" in the first field gives "Code offset is not a number: abc".
		MessageDialog.openError(getShell(), dlgTitle, editLabels[i] + " is not a number: " + editBoxes[i].getText()); //$NON-NLS-1$
	}

	private String getStringProp(String name)
	{
		// A key never set returns the store's default string.
		IPreferenceStore pref = CCSDebugUIPlugin.getDefault().getPreferenceStore();
		return pref.getString(name);
	}

	private void setStringProp(String name, String value)
	{
		IPreferenceStore pref = CCSDebugUIPlugin.getDefault().getPreferenceStore();
		// putValue changes the stored value without sending a property change event.
		pref.putValue(name, value);
	}


	/**
	 * Copies the C projects into a list and back into a new array in the same order.
	 */
	public static ICProject[] getCProjects() throws CModelException
	{
		ICProject[] cproject = CoreModel.getDefault().getCModel().getCProjects();

		ArrayList<ICProject> list = new ArrayList<ICProject>(cproject.length);
		for (int i = 0; i < cproject.length; i++)
		{
			list.add(cproject[i]);
		}
		return list.toArray(new ICProject[list.size()]);
	}

	public Data getData()
	{
		// outFilePath is set only in okPressed, so a cancelled dialog or a blank path gives null.
		if (getReturnCode() == Window.OK && !outFilePath.trim().equals("")) //$NON-NLS-1$
			return new Data(this);

		return null;
	}

	public static class Data
	{
	    private String path;
	    private BigInteger[] intData = new BigInteger[editFieldsCount];

		Data(LoadProgramDialog parent)
		{
			this.path = parent.outFilePath;

			for (int i = 0; i < editFieldsCount; i++)
			{
				// Copies references only; since BigInteger is immutable, later writes to the
				// dialog's slots do not change this snapshot.
				this.intData[i] = parent.intData[i];
			}
		}

		public String getPath()
		{
			return path;
		}

		public BigInteger getDataOffset()
		{
			return this.intData[DataOffsetIndex];
		}

		public BigInteger getCodeOffset()
		{
			return this.intData[CodeOffsetIndex];
		}
	}
}
