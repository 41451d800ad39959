package com.ti.ccstudio.debug.ui.memoryView.dialogs;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.debug.engine.IDspValue;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard of the Load Memory (operation 1) and Save Memory (operation 2) dialogs. Its single page
 * collects the file, its type and the memory range.
 */
public class LoadSaveMemoryWizard extends Wizard {

	public static final int LOAD = 1;
	public static final int SAVE = 2;

	private final MemoryDumperWizardPage page;
	private LoadSaveMemoryOperationParameters data;

	public LoadSaveMemoryWizard(Shell shell, IAdaptable debugContext, ThreadDMContext tdm, int operation) {
		setWindowTitle(operation == LOAD ? "Load Memory" : CCSDebugUIMessages.MemorySave_dialog_title); //$NON-NLS-1$
		page = new MemoryDumperWizardPage(debugContext, tdm, operation);
	}

	@Override
	public void addPages() {
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		data = page.getData();
		return data != null;
	}

	/**
	 * The parameters entered; null until the wizard finished.
	 */
	public LoadSaveMemoryOperationParameters getData() {
		return data;
	}

	/**
	 * Parameters of a load, save or fill memory operation. Addresses and sizes are hex strings
	 * without a prefix.
	 */
	public static class LoadSaveMemoryOperationParameters {
		private String prefix;
		private int operation;
		private String path;
		private MemoryDumperWizardPage.FileFormatType fileType;
		private Object format;
		private boolean append;
		private String[] addressList;
		private String[] dataSizeList;
		private int memoryPageNumber;
		private int typeSize;
		private boolean swapped;
		private IDspValue.Type dspValueType;
		private long fillData;

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * 1 load, 2 save, 3 fill.
		 */
		public void setOperation(int operation) {
			this.operation = operation;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		/**
		 * The path; a relative one is taken relative to the workspace location.
		 */
		public String getAbsolutePath() {
			IPath p = new Path(path);
			if (!p.isAbsolute())
				p = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(p);
			return p.toOSString();
		}

		public MemoryDumperWizardPage.FileFormatType getFileType() {
			return fileType;
		}

		public void setFileType(MemoryDumperWizardPage.FileFormatType fileType) {
			this.fileType = fileType;
		}

		/**
		 * The value format of a TI data file: an IDspValue.SupportedType, or the file type itself
		 * when the format comes from the file's header.
		 */
		public Object getFormat() {
			return format;
		}

		public void setFormat(Object format) {
			this.format = format;
		}

		public int getFormatTypeIndex() {
			return format instanceof IDspValue.SupportedType ? ((IDspValue.SupportedType) format).ordinal() : 0;
		}

		public boolean isAppend() {
			return append;
		}

		public void setAppend(boolean append) {
			this.append = append;
		}

		public String[] getAddressList() {
			return addressList;
		}

		public void setAddressList(String[] addressList) {
			this.addressList = addressList;
		}

		public String[] getDataSizeList() {
			return dataSizeList;
		}

		public void setDataSizeList(String[] dataSizeList) {
			this.dataSizeList = dataSizeList;
		}

		public int getMemoryPageNumber() {
			return memoryPageNumber;
		}

		public void setMemoryPageNumber(int memoryPageNumber) {
			this.memoryPageNumber = memoryPageNumber;
		}

		public int getTypeSize() {
			return typeSize;
		}

		public void setTypeSize(int typeSize) {
			this.typeSize = typeSize;
		}

		public boolean isSwapped() {
			return swapped;
		}

		public void setSwapped(boolean swapped) {
			this.swapped = swapped;
		}

		public IDspValue.Type getDspValueType() {
			return dspValueType;
		}

		public void setDspValueType(IDspValue.Type dspValueType) {
			this.dspValueType = dspValueType;
		}

		public long getFillData() {
			return fillData;
		}

		public void setFillData(long fillData) {
			this.fillData = fillData;
		}
	}
}
