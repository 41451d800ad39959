package com.ti.ccstudio.debug.ui.memoryView.dialogs;

import com.ti.ccstudio.debug.ui.memoryView.dialogs.LoadSaveMemoryWizard.LoadSaveMemoryOperationParameters;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog of the load and save memory wizard; hands out what the wizard collected.
 */
public class MemoryDumperWizardDialog extends WizardDialog {

	private final LoadSaveMemoryWizard wizard;

	public MemoryDumperWizardDialog(Shell parentShell, LoadSaveMemoryWizard wizard) {
		super(parentShell, wizard);
		this.wizard = wizard;
	}

	/**
	 * Null unless the dialog was closed with Finish.
	 */
	public LoadSaveMemoryOperationParameters getData() {
		return wizard.getData();
	}
}
