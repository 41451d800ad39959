package com.ti.ccstudio.debug.ui.memoryView.actions;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import org.eclipse.cdt.debug.ui.memory.traditional.Rendering;
import org.eclipse.debug.internal.ui.DebugUIMessages;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * Memory Rendering widget print action implementation
 */
public class PrintAction extends AbstractExportViewAction {
	private Printer printer = null;
	private GC printGC = null;
	/**
	 * The page area in printer units; the left and top margins are 0.
	 */
	private int leftMargin, rightMargin, topMargin, bottomMargin;
	/**
	 * Current drawing position on the page.
	 */
	private int x = 0, y = 0;
	private int lineHeight;
	/**
	 * Width of the address column. Wrapped lines start here so they line up after the address.
	 */
	private int indent = 0;

	/**
	 * Create an instance of this class
	 * 
	 * @param rendering
	 *            Memory Rendering widget
	 * @param allData
	 *            If true, Memory View visible part data is exported
	 */
	public PrintAction(Rendering rendering, boolean allData) {
		super(rendering, allData, true);
		
		if (allData) {
			setText(CCSDebugUIMessages.ContextMenu_visibleCells_label);
		} else {
			setText(CCSDebugUIMessages.ContextMenu_currentSelction_label);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ti.ccstudio.debug.ui.memoryView.actions.AbstractExportViewAction
	 * #doCustomCleanup()
	 */
	@Override
	protected void doCustomCleanup() {
		if (printGC != null) {
			printGC.dispose();
			printGC = null;
		}

		if (printer != null) {
			// endPage closes the last open page before the job ends.
			printer.endPage();
			printer.endJob();
			printer.dispose();
			printer = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ti.ccstudio.debug.ui.memoryView.actions.AbstractExportViewAction
	 * #doCustomSetup()
	 */
	@Override
	protected void doCustomSetup() {
		// Constructor sets default separators. Override since space is
		// something we can print
		CELL_SEPERATOR = " "; //$NON-NLS-1$
		// Two spaces separate panes and one space separates cells.
		PANE_SEPERATOR = "  "; //$NON-NLS-1$

		PrintDialog printDialog = new PrintDialog(fRendering.getDisplay()
				.getActiveShell());
		PrinterData printerData = printDialog.open();
		// On cancel, printer and printGC stay null, so flushContent and newLine draw nothing and
		// cleanup skips the printer.
		if (printerData == null) {
			// Printing was canceled.
			setChecked(false);
			return;
		}

		// Create a printer and a GC for that printer
		printer = new Printer(printerData);
		printer.startJob(DebugUIMessages.PrintViewTabAction_jobtitle
				+ "Memory View"); //$NON-NLS-1$
		printer.startPage();
		Rectangle clientArea = printer.getClientArea();
		leftMargin = 0;
		rightMargin = clientArea.width;
		topMargin = 0;
		bottomMargin = clientArea.height;
		printGC = new GC(printer);
		// Line spacing follows the printer font height.
		lineHeight = printGC.getFontMetrics().getHeight();

		x = leftMargin;
		y = topMargin;

		// Get the indent that will be used after wrapping a line
		indent = getAddressColumnWidth(printGC);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ti.ccstudio.debug.ui.memoryView.actions.AbstractExportViewAction
	 * #flushContent(java.lang.StringBuffer)
	 */
	@Override
	protected void flushContent(StringBuffer buffer) {
		// Without a GC printing was cancelled. The buffer is still cleared so text does not pile
		// up.
		if (printGC == null) {
			// Printing was canceled, nothing to draw on.
			clearContent();
			return;
		}
		String word = buffer.toString();
		int wordWidth = printGC.stringExtent(word).x;
		// Text wider than the remaining space wraps to a new line starting at the indent.
		if (x + wordWidth > rightMargin) {
			// word doesn't fit on current line, so wrap the line
			newLine();
			x = indent;

			// Remove the space as this is the first char in the line and thus
			// it adds no value.
			word = word.trim();
			wordWidth = printGC.stringExtent(word).x;

		}

		printGC.drawString(word, x, y, false);

		x += wordWidth;

		clearContent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ti.ccstudio.debug.ui.memoryView.actions.AbstractExportViewAction
	 * #newLine()
	 */
	@Override
	protected void newLine() {
		if (printer == null) {
			return;
		}
		x = leftMargin;
		y += lineHeight;

		// A new page starts when the next line would not fit above the bottom margin.
		if (y + lineHeight > bottomMargin) {
			// new page
			printer.endPage();
			printer.startPage();
			y = topMargin;
		}
	}
}
