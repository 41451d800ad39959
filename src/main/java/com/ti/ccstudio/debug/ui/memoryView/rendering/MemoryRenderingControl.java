package com.ti.ccstudio.debug.ui.memoryView.rendering;

import com.ti.ccstudio.debug.memoryserver.MemoryBlockRetrieval;

import java.math.BigInteger;
import java.util.Vector;

import org.eclipse.cdt.debug.ui.memory.traditional.Rendering;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The control of the debugger's memory rendering: shows the cells in the chosen display format,
 * marks the cells that differ from the core's reference buffer, and gives the rows and cell values
 * to the export actions.
 */
public class MemoryRenderingControl extends Rendering {

	/**
	 * How a cell shows its value: its size in bytes and its radix. Values are read in the byte
	 * order of the memory.
	 */
	@SuppressWarnings("nls")
	public enum DisplayFormat {
		HEX_8("8-Bit Hex", 1, 16, false), HEX_16("16-Bit Hex", 2, 16, false), HEX_32("32-Bit Hex", 4, 16, false),
		HEX_64("64-Bit Hex", 8, 16, false), INT_8("8-Bit Signed Int", 1, 10, true),
		INT_16("16-Bit Signed Int", 2, 10, true), INT_32("32-Bit Signed Int", 4, 10, true),
		UINT_8("8-Bit Unsigned Int", 1, 10, false), UINT_16("16-Bit Unsigned Int", 2, 10, false),
		UINT_32("32-Bit Unsigned Int", 4, 10, false);

		private final String label;
		private final int size;
		private final int radix;
		private final boolean signed;

		DisplayFormat(String label, int size, int radix, boolean signed) {
			this.label = label;
			this.size = size;
			this.radix = radix;
			this.signed = signed;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * The text of the bytes, padded to the width of the widest value of their size; question
		 * marks when a byte cannot be read.
		 */
		String format(MemoryByte[] bytes) {
			int bits = 8 * bytes.length;
			int width = radix == 16 ? 2 * bytes.length : BigInteger.ONE.shiftLeft(bits).toString().length() + (signed ? 1 : 0);
			BigInteger value = BigInteger.ZERO;
			for (int i = 0; i < bytes.length; i++) {
				MemoryByte b = bytes[bytes[0] != null && bytes[0].isBigEndian() ? i : bytes.length - 1 - i];
				if (b == null || !b.isReadable())
					return "?".repeat(width);
				value = value.shiftLeft(8).or(BigInteger.valueOf(b.getValue() & 0xFF));
			}
			if (signed && value.testBit(bits - 1))
				value = value.subtract(BigInteger.ONE.shiftLeft(bits));
			String text = value.toString(radix).toUpperCase();
			return (radix == 16 ? "0" : " ").repeat(Math.max(0, width - text.length())) + text;
		}
	}

	/** Bytes shown in one row. */
	private static final int BYTES_PER_ROW = 16;

	private final MemoryRendering rendering;
	private DisplayFormat format = DisplayFormat.HEX_32;
	private MemoryByte[] marked;

	public MemoryRenderingControl(Composite parent, MemoryRendering rendering) {
		super(parent, rendering);
		this.rendering = rendering;
		addListener(SWT.FocusIn, e -> rendering.makeActive());
	}

	public DisplayFormat getDisplayFormat() {
		return format;
	}

	public void setDisplayFormat(DisplayFormat format) {
		this.format = format;
		int bytes = Math.max(format.size, getAddressableSize());
		setBytesPerColumn(bytes);
		setColumnCount(Math.max(1, BYTES_PER_ROW / bytes));
	}

	@Override
	public String getCellText(MemoryByte[] bytes) {
		return format.format(bytes);
	}

	@Override
	protected Selection createSelection() {
		return new MemorySelection(this);
	}

	/**
	 * The control does not scroll sideways: every row starts with its first column.
	 */
	public int getFirstVisibleColumn() {
		return 0;
	}

	public int getVisibleColumnCount() {
		return getColumnCount();
	}

	/**
	 * The rows shown, in address order. The control draws rows of data cells only.
	 */
	public Vector<MemoryRenderingContentViewerRow> getContentViewer() {
		Vector<MemoryRenderingContentViewerRow> rows = new Vector<MemoryRenderingContentViewerRow>();
		for (int i = 0; i < getRowCount(); i++) {
			rows.add(new MemoryRenderingContentViewerRow(
					getViewportStartAddress().add(BigInteger.valueOf((long) i * getAddressesPerRow())), getColumnCount(), null));
		}
		return rows;
	}

	boolean isSymbolRow(BigInteger address) {
		for (MemoryRenderingContentViewerRow row : getContentViewer()) {
			if (row.getSymbolString() != null && row.getStartAddress().equals(address))
				return true;
		}
		return false;
	}

	/**
	 * The value of the cell at the address, as shown.
	 */
	public String getMemoryDataValue(BigInteger address) throws DebugException {
		return getCellText(getBytes(address, getAddressesPerColumn())).trim();
	}

	/**
	 * Copies the memory from start up to end (excluded) to the destination address.
	 */
	public void copyMemoryData(BigInteger start, BigInteger end, BigInteger destination) throws DebugException {
		IMemoryBlockExtension block = getMemoryBlock();
		MemoryByte[] source = block.getBytesFromAddress(start, end.subtract(start).longValue());
		byte[] data = new byte[source.length];
		for (int i = 0; i < data.length; i++) {
			if (!source[i].isReadable()) {
				throw new DebugException(new Status(IStatus.ERROR, MemoryBlockRetrieval.MODEL_ID,
						"The memory at 0x" + start.toString(16) + " cannot be read.")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			data[i] = source[i].getValue();
		}
		block.setValue(destination.subtract(block.getBigBaseAddress()), data);
	}

	/**
	 * Marks as changed the cells that differ from the core's reference buffer.
	 */
	@Override
	protected MemoryByte[] getViewportBytes() {
		MemoryByte[] bytes = super.getViewportBytes();
		MemoryBlockRetrieval retrieval = rendering.getRetrieval();
		if (bytes == null || bytes == marked || retrieval == null)
			return bytes;
		marked = bytes;
		int unit = getAddressableSize();
		for (int cell = 0; cell < bytes.length; cell += getBytesPerColumn()) {
			boolean changed = false;
			for (int i = cell; i < cell + getBytesPerColumn() && i < bytes.length; i++) {
				MemoryByte reference = retrieval.getReferenceByte(rendering.getPage(),
						getViewportStartAddress().add(BigInteger.valueOf(i / unit)), i % unit);
				changed |= reference != null && reference.isReadable() && bytes[i].isReadable()
						&& reference.getValue() != bytes[i].getValue();
			}
			for (int i = cell; i < cell + getBytesPerColumn() && i < bytes.length; i++)
				bytes[i].setChanged(changed);
		}
		return bytes;
	}
}
