package com.ti.ccstudio.debug.ui.memoryView.rendering;

import java.math.BigInteger;

/**
 * One row shown by the memory rendering control: a row of data cells, or a symbol row naming the
 * symbol at its address.
 */
public class MemoryRenderingContentViewerRow {

	private final BigInteger startAddress;
	private final int numberOfDataCells;
	private final String symbolString;

	public MemoryRenderingContentViewerRow(BigInteger startAddress, int numberOfDataCells, String symbolString) {
		this.startAddress = startAddress;
		this.numberOfDataCells = numberOfDataCells;
		this.symbolString = symbolString;
	}

	public BigInteger getStartAddress() {
		return startAddress;
	}

	public int getNumberOfDataCells() {
		return numberOfDataCells;
	}

	/**
	 * The symbol of a symbol row; null for a row of data cells.
	 */
	public String getSymbolString() {
		return symbolString;
	}
}
