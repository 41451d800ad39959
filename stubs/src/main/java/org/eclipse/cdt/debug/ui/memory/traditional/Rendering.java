/*
 * Stand-in for CDT's traditional memory rendering control: rows of an address, data cells and their
 * characters read from an IMemoryBlockExtension, with a vertical scroll over the block's address range
 * and a selection of cells (click, shift-click, drag).
 */
package org.eclipse.cdt.debug.ui.memory.traditional;

import java.math.BigInteger;
import java.util.Arrays;

import org.eclipse.core.runtime.ILog;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

public class Rendering extends Composite implements IDebugEventSetListener {
	public static final int PANE_ADDRESS = 1;
	public static final int PANE_BINARY = 2;
	public static final int PANE_TEXT = 3;

	/** Scroll bar positions are ints; a wider address range scrolls several rows per step. */
	private static final BigInteger MAX_SCROLL_STEPS = BigInteger.valueOf(1 << 30);
	private static final int MARGIN = 4;

	private final TraditionalRendering fParent;
	private final boolean[] fPaneVisible = { false, true, true, true };
	private final int fAddressableSize;
	private final int fAddressSize;
	private final BigInteger fStartAddress;
	private final BigInteger fEndAddress;
	private int fBytesPerColumn;
	private int fColumnCount = 4;
	private BigInteger fViewportAddress;
	private BigInteger fRowsPerStep = BigInteger.ONE;
	private Selection fSelection;
	private MemoryByte[] fCache;
	private final int fCharWidth;
	private final int fLineHeight;
	private int fCellWidth;
	private boolean fDragging;

	public Rendering(Composite parent, TraditionalRendering renderingParent) {
		super(parent, SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
		fParent = renderingParent;
		IMemoryBlockExtension block = getMemoryBlock();
		int addressableSize = 1, addressSize = 4;
		BigInteger start = null, end = null, base = BigInteger.ZERO;
		try {
			addressableSize = Math.max(1, block.getAddressableSize());
			addressSize = block.getAddressSize();
			start = block.getMemoryBlockStartAddress();
			end = block.getMemoryBlockEndAddress();
			base = block.getBigBaseAddress();
		} catch (DebugException e) {
			logError(TraditionalRenderingMessages.getString("TraditionalRendering.FAILURE_READ_MEMORY"), e);
		}
		fAddressableSize = addressableSize;
		fAddressSize = addressSize;
		fStartAddress = start != null ? start : BigInteger.ZERO;
		fEndAddress = end != null ? end : BigInteger.ONE.shiftLeft(8 * addressSize).subtract(BigInteger.ONE);
		fBytesPerColumn = Math.max(4, addressableSize);
		fViewportAddress = alignToRow(base);
		setFont(JFaceResources.getTextFont());
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		GC gc = new GC(this);
		fCharWidth = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
		fLineHeight = gc.getFontMetrics().getHeight();
		gc.dispose();
		fCellWidth = (fBytesPerColumn * 2 + 1) * fCharWidth;

		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Resize, e -> refresh());
		getVerticalBar().addListener(SWT.Selection, e -> scrolled());
		addListener(SWT.MouseDown, this::mouseDown);
		addListener(SWT.MouseMove, e -> {
			if (fDragging)
				selectTo(e);
		});
		addListener(SWT.MouseUp, e -> fDragging = false);
		addListener(SWT.KeyDown, this::keyDown);
		addListener(SWT.Dispose, e -> DebugPlugin.getDefault().removeDebugEventListener(this));
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	public TraditionalRendering getTraditionalRendering() {
		return fParent;
	}

	public IMemoryBlockExtension getMemoryBlock() {
		return fParent.getMemoryBlock().getAdapter(IMemoryBlockExtension.class);
	}

	/** Bytes in one addressable unit of the block. */
	public int getAddressableSize() {
		return fAddressableSize;
	}

	public int getBytesPerColumn() {
		return fBytesPerColumn;
	}

	/** Sets the bytes shown in one cell, a multiple of the addressable size. */
	public void setBytesPerColumn(int bytes) {
		fBytesPerColumn = bytes;
		fViewportAddress = alignToRow(fViewportAddress);
		refresh();
	}

	public int getColumnCount() {
		return fColumnCount;
	}

	public void setColumnCount(int columns) {
		fColumnCount = columns;
		fViewportAddress = alignToRow(fViewportAddress);
		refresh();
	}

	public int getAddressesPerColumn() {
		return fBytesPerColumn / fAddressableSize;
	}

	public int getAddressesPerRow() {
		return getAddressesPerColumn() * fColumnCount;
	}

	/** The number of rows that fit in the control (at least one). */
	public int getRowCount() {
		return Math.max(1, (getClientArea().height - MARGIN) / fLineHeight);
	}

	public BigInteger getViewportStartAddress() {
		return fViewportAddress;
	}

	/** The address after the last visible cell. */
	public BigInteger getViewportEndAddress() {
		return fViewportAddress.add(BigInteger.valueOf((long) getRowCount() * getAddressesPerRow()));
	}

	/** The address in hex, zero-padded to the block's address size. */
	public String getAddressString(BigInteger address) {
		String hex = address.toString(16).toUpperCase();
		return "0".repeat(Math.max(0, fAddressSize * 2 - hex.length())) + hex;
	}

	public boolean getPaneVisible(int pane) {
		return fPaneVisible[pane];
	}

	public void setPaneVisible(int pane, boolean visible) {
		fPaneVisible[pane] = visible;
		redraw();
	}

	public Selection getSelection() {
		if (fSelection == null)
			fSelection = createSelection();
		return fSelection;
	}

	protected Selection createSelection() {
		return new Selection();
	}

	/** Scrolls so that the row holding the address is the first one shown. */
	public void gotoAddress(BigInteger address) {
		fViewportAddress = alignToRow(address.max(fStartAddress).min(fEndAddress));
		refresh();
	}

	/** Reads the memory again and repaints. */
	public void refresh() {
		fCache = null;
		if (!isDisposed()) {
			updateScrollBar();
			redraw();
		}
	}

	/** The bytes of the given number of addressable units from the address: from the viewport's read when inside it. */
	public MemoryByte[] getBytes(BigInteger address, int units) throws DebugException {
		MemoryByte[] cache = getViewportBytes();
		if (cache != null && address.compareTo(fViewportAddress) >= 0 && address.compareTo(getViewportEndAddress()) < 0) {
			int from = address.subtract(fViewportAddress).intValue() * fAddressableSize;
			if (from + units * fAddressableSize <= cache.length)
				return Arrays.copyOfRange(cache, from, from + units * fAddressableSize);
		}
		return getMemoryBlock().getBytesFromAddress(address, units);
	}

	/** The text of a cell: its bytes in hex, in memory order; "??" for a byte that is null or could not be read. */
	public String getCellText(MemoryByte[] bytes) {
		// Cells show only hex in memory order here, while CDT's traditional rendering can also
		// show other radixes and little-endian order.
		StringBuilder sb = new StringBuilder();
		for (MemoryByte b : bytes)
			sb.append(b != null && b.isReadable() ? String.format("%02X", b.getValue() & 0xFF) : "??");
		return sb.toString();
	}

	/** The character shown for a byte in the text pane. */
	protected char getCharacter(MemoryByte b) {
		int v = b == null || !b.isReadable() ? 0 : b.getValue() & 0xFF;
		return v >= 0x20 && v < 0x7F ? (char) v : '.';
	}

	public void logError(String message, Exception e) {
		ILog.of(Rendering.class).error(message, e);
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			if (event.getKind() == DebugEvent.SUSPEND
					|| (event.getKind() == DebugEvent.CHANGE && event.getSource() == fParent.getMemoryBlock())) {
				if (!isDisposed())
					getDisplay().asyncExec(this::refresh);
				return;
			}
		}
	}

	/** The bytes of the visible rows, read once per refresh; null when the block cannot be read. */
	protected MemoryByte[] getViewportBytes() {
		if (fCache == null) {
			try {
				fCache = getMemoryBlock().getBytesFromAddress(fViewportAddress, (long) getRowCount() * getAddressesPerRow());
			} catch (DebugException e) {
				fCache = new MemoryByte[0];
			}
		}
		return fCache.length == 0 ? null : fCache;
	}

	protected void paint(GC gc) {
		gc.setFont(getFont());
		MemoryByte[] bytes = getViewportBytes();
		int apc = getAddressesPerColumn();
		fCellWidth = gc.stringExtent(getCellText(new MemoryByte[fBytesPerColumn])).x + fCharWidth;
		for (int row = 0; row < getRowCount(); row++) {
			BigInteger rowAddress = fViewportAddress.add(BigInteger.valueOf((long) row * getAddressesPerRow()));
			int y = MARGIN + row * fLineHeight;
			int x = getDataPaneX();
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			if (fPaneVisible[PANE_ADDRESS])
				gc.drawString(getAddressString(rowAddress), MARGIN, y, true);
			StringBuilder text = new StringBuilder();
			for (int col = 0; col < fColumnCount; col++) {
				MemoryByte[] cell = new MemoryByte[fBytesPerColumn];
				int from = (row * fColumnCount + col) * fBytesPerColumn;
				if (bytes != null)
					System.arraycopy(bytes, from, cell, 0, Math.max(0, Math.min(fBytesPerColumn, bytes.length - from)));
				for (MemoryByte b : cell)
					text.append(getCharacter(b));
				if (!fPaneVisible[PANE_BINARY])
					continue;
				BigInteger cellAddress = rowAddress.add(BigInteger.valueOf((long) col * apc));
				boolean selected = getSelection().isSelected(cellAddress);
				boolean changed = cell[0] != null && cell[0].isChanged();
				gc.setBackground(getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_LIST_BACKGROUND));
				gc.setForeground(getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT
						: changed ? SWT.COLOR_RED : SWT.COLOR_LIST_FOREGROUND));
				gc.drawString(getCellText(cell), x + col * fCellWidth, y, !selected);
			}
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			gc.setBackground(getBackground());
			if (fPaneVisible[PANE_TEXT])
				gc.drawString(text.toString(), x + (fPaneVisible[PANE_BINARY] ? fColumnCount * fCellWidth : 0) + fCharWidth, y, true);
		}
	}

	private int getDataPaneX() {
		return MARGIN + (fPaneVisible[PANE_ADDRESS] ? (fAddressSize * 2 + 2) * fCharWidth : 0);
	}

	/** The address of the data cell at the point, or null. */
	protected BigInteger getCellAddressAt(int x, int y) {
		int col = (x - getDataPaneX()) / fCellWidth;
		int row = (y - MARGIN) / fLineHeight;
		if (!fPaneVisible[PANE_BINARY] || x < getDataPaneX() || col >= fColumnCount || y < MARGIN || row >= getRowCount())
			return null;
		return fViewportAddress.add(BigInteger.valueOf((long) row * getAddressesPerRow() + (long) col * getAddressesPerColumn()));
	}

	private void mouseDown(Event e) {
		setFocus();
		if (e.button != 1)
			return;
		BigInteger address = getCellAddressAt(e.x, e.y);
		if (address == null)
			return;
		BigInteger high = address.add(BigInteger.valueOf(getAddressesPerColumn()));
		if ((e.stateMask & SWT.SHIFT) == 0 || getSelection().getStart() == null)
			getSelection().setStart(high, address);
		getSelection().setEnd(high, address);
		fDragging = true;
		redraw();
	}

	private void selectTo(Event e) {
		BigInteger address = getCellAddressAt(e.x, e.y);
		if (address != null) {
			getSelection().setEnd(address.add(BigInteger.valueOf(getAddressesPerColumn())), address);
			redraw();
		}
	}

	private void keyDown(Event e) {
		int rows = switch (e.keyCode) {
		case SWT.ARROW_UP -> -1;
		case SWT.ARROW_DOWN -> 1;
		case SWT.PAGE_UP -> -getRowCount();
		case SWT.PAGE_DOWN -> getRowCount();
		default -> 0;
		};
		if (rows != 0)
			gotoAddress(fViewportAddress.add(BigInteger.valueOf((long) rows * getAddressesPerRow())));
	}

	private BigInteger alignToRow(BigInteger address) {
		BigInteger apr = BigInteger.valueOf(getAddressesPerRow());
		return fStartAddress.add(address.subtract(fStartAddress).divide(apr).multiply(apr));
	}

	private BigInteger getTotalRows() {
		return fEndAddress.subtract(fStartAddress).divide(BigInteger.valueOf(getAddressesPerRow())).add(BigInteger.ONE);
	}

	private void updateScrollBar() {
		ScrollBar bar = getVerticalBar();
		BigInteger total = getTotalRows();
		fRowsPerStep = total.divide(MAX_SCROLL_STEPS).add(BigInteger.ONE);
		BigInteger row = fViewportAddress.subtract(fStartAddress).divide(BigInteger.valueOf(getAddressesPerRow()));
		int page = Math.max(1, getRowCount() / fRowsPerStep.intValue());
		bar.setValues(row.divide(fRowsPerStep).intValue(), 0, total.divide(fRowsPerStep).intValue() + page, page, 1, page);
	}

	private void scrolled() {
		BigInteger row = BigInteger.valueOf(getVerticalBar().getSelection()).multiply(fRowsPerStep);
		fViewportAddress = fStartAddress.add(row.multiply(BigInteger.valueOf(getAddressesPerRow())));
		fCache = null;
		redraw();
	}

	/**
	 * The selected cells: a start cell and an end cell, each with its low address and its high address
	 * (the address after the cell). Forward, it spans from the start's low to the end's high address;
	 * backward, {@link #getStart()} is the start's high and {@link #getEnd()} the end's low address.
	 */
	public static class Selection {
		protected BigInteger fStartHigh;
		protected BigInteger fStartLow;
		protected BigInteger fEndHigh;
		protected BigInteger fEndLow;

		public void clear() {
			fStartHigh = fStartLow = fEndHigh = fEndLow = null;
		}

		public boolean hasSelection() {
			return fStartLow != null && fEndLow != null;
		}

		public boolean isSelected(BigInteger address) {
			return hasSelection() && address.compareTo(fStartLow.min(fEndLow)) >= 0
					&& address.compareTo(fStartHigh.max(fEndHigh)) < 0;
		}

		public void setStart(BigInteger high, BigInteger low) {
			fStartHigh = high;
			fStartLow = low;
		}

		public void setEnd(BigInteger high, BigInteger low) {
			fEndHigh = high;
			fEndLow = low;
		}

		private boolean isForward() {
			return fEndLow == null || fStartLow.compareTo(fEndLow) <= 0;
		}

		public BigInteger getStart() {
			return fStartLow == null ? null : isForward() ? fStartLow : fStartHigh;
		}

		public BigInteger getEnd() {
			return fEndLow == null ? null : isForward() ? fEndHigh : fEndLow;
		}

		public BigInteger getStartLow() {
			return fStartLow;
		}

		public BigInteger getEndLow() {
			return fEndLow;
		}
	}
}
