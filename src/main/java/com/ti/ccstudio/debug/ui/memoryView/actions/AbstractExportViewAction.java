package com.ti.ccstudio.debug.ui.memoryView.actions;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRenderingContentViewerRow;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRenderingControl;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemorySelection;

import java.math.BigInteger;
import java.util.Vector;

import org.eclipse.cdt.debug.ui.memory.traditional.Rendering;
import org.eclipse.cdt.debug.ui.memory.traditional.TraditionalRenderingMessages;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Abstract action class for exporting the memory view contents to print or
 * transferred to somewhere else.
 */
public abstract class AbstractExportViewAction extends Action {

  // The Memory Rendering instance
  protected Rendering fRendering;
  /**
   * Recreated on every processData run. Subclasses receive it through flushContent and empty it
   * through clearContent.
   */
  private StringBuffer buffer                = null;

  // Separator used between panes
  protected String     PANE_SEPERATOR        = "\t";                                                                             //$NON-NLS-1$

  // Seperator used between cells in a row
  protected String     CELL_SEPERATOR        = "\t";                                                                             //$NON-NLS-1$

  // Start address of the selection to be processed
  private BigInteger   start                 = null;

  // End address of the selection to be processed
  private BigInteger   end                   = null;

  // lower end address of the selection to be processed
  private BigInteger   endLow                = null;

  // Flag that indicates if the first line to be processed
  // is a symbol line
  private boolean      firstLineHasSymbol    = false;

  // Flag that indicates if the last line to be processed
  // is a symbol line
  private boolean      lastLineHasSymbol     = false;

  // If true view to be exported is the visible part of the view.
  private boolean      selectAllData         = true;
  
  /**
   * When true, each exported line starts with an address followed by PANE_SEPERATOR.
   */
  private boolean      copyAddress           = true;
  /**
   * Create an instance of this class
   *
   * @param rendering
   *          The Memory Rendering instance
   * @param allData
   *          If true view to be exported is the visible part of the view
   * @param copyAddress
   *          If true the row addresses are exported as well
   */
  public AbstractExportViewAction(Rendering rendering, boolean allData, boolean copyAddress) {
    super();
    fRendering = rendering;
    selectAllData = allData;
    this.copyAddress = copyAddress;
  }

  /**
   * Call custom setup and initialise member data as appropriate.
   */
  protected void setup() {
    doCustomSetup();
  }

  /**
   * Call custom cleanup and clear data
   */
  protected void doCleanup() {
    doCustomCleanup();
    // clear the data and free all resources
    clearContent();
  }

  /**
   * Populate the data to be exported based on the Memory range of the view
   * and the custom implementation.
   */
  private void processData() {
    // A new buffer per run, so no text from an earlier export can leak in.
    buffer = new StringBuffer();

    // Check if focus is on Combo or Text control.
    // if so, just copy Combo or Text content directly.
    Control focus = PlatformUI.getWorkbench().getDisplay().getFocusControl();
    // When a Combo or Text has focus, only its text is exported and the memory rows are skipped.
    if (focus instanceof Combo || focus instanceof Text) {
      if (focus instanceof Combo)
        buffer.append(((Combo) focus).getText());
      else
        buffer.append(((Text) focus).getText());
      flushContent(buffer);
      return;
    }

    int addressesPerColumn = fRendering.getAddressesPerColumn();
    int firstColumn = ((MemoryRenderingControl) fRendering)
        .getFirstVisibleColumn();
    int numVisColumns = ((MemoryRenderingControl) fRendering)
        .getVisibleColumnCount();
    Vector<MemoryRenderingContentViewerRow> contentViewerRows = ((MemoryRenderingControl) fRendering)
        .getContentViewer();

    // The row vector's monitor is held for the whole walk, so the list is read under one lock.
    synchronized (contentViewerRows) {
      if (selectAllData) {
        start = fRendering.getViewportStartAddress();
        end = fRendering.getViewportEndAddress();
        // endLow is the start of the last column before end, e.g. end 0x1010 with 4 addresses per
        // column gives 0x100C.
        if (end != null)
          endLow = end.subtract(BigInteger.valueOf(fRendering
              .getAddressesPerColumn()));
      } else {
        MemorySelection selection = (MemorySelection) fRendering
            .getSelection();
        start = selection.getStart();
        end = selection.getEnd();
        endLow = selection.getEndLow();

        // Without a selection end there is nothing to export.
        if (end == null) {
          return;
        }

        // A selection made backwards is swapped so start <= end. The low end then comes from the
        // start side of the selection.
        if (start.compareTo(end) > 0) {
          BigInteger oldEnd = end;
          end = start;
          start = oldEnd;
          endLow = selection.getStartLow();
        }

        firstLineHasSymbol = selection.isLowSelectionSymbolCell();
        lastLineHasSymbol = selection.isHighSelectionSymbolCell();

      }

      // Check if the starting and ending addresses of the rows are
      // valid to process
      boolean validSelection = false;

      // The range must lie within the viewport and rows must exist. Otherwise an error dialog is
      // shown and nothing is exported.
      if (!contentViewerRows.isEmpty()
          && fRendering.getViewportStartAddress().compareTo(start) <= 0
          && fRendering.getViewportEndAddress().compareTo(end) >= 0)
        validSelection = true;

      if (!validSelection) {
        MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
            .getActiveShell(),
            CCSDebugUIMessages.MemoryDumper_dialog_errorLabel,
            CCSDebugUIMessages.CopyToClipboard_err_msg1);
        return;
      }

      for (int i = 0; i < contentViewerRows.size(); i++) {
        MemoryRenderingContentViewerRow contentViewerRow = contentViewerRows
            .get(i);

        BigInteger rowStartAddress = contentViewerRow.getStartAddress();

        // Symbol rows span one column and data rows span all their data cells. E.g. start 0x1000,
        // 4 addresses per column and 8 cells give 0x1000 + 32 - 1 = 0x101F.
        BigInteger rowEndAddress = contentViewerRow
            .getStartAddress()
            .add(
                BigInteger
                    .valueOf(fRendering
                        .getAddressesPerColumn()
                        * ((contentViewerRow.getSymbolString() != null) ? 1
                            : contentViewerRow
                                .getNumberOfDataCells())))
            .subtract(BigInteger.ONE);

        // Rows ending before start are skipped. The break below treats rows as ordered by address
        // and stops at the first row starting at or after end.
        if (rowEndAddress.compareTo(start) < 0)
          continue;
        if (rowStartAddress.compareTo(end) >= 0)
          break;

        String symbol = contentViewerRow.getSymbolString();

        // When the selection's last line is a symbol line, the data row starting at endLow is left
        // out.
        if ((symbol == null) && (!selectAllData) 
            && rowStartAddress.equals(endLow) 
            && lastLineHasSymbol)
          break;

        if (symbol != null) {
          // A symbol row is exported for the whole view, for any row other than the first, or when
          // the selection began on the symbol cell.
          if (selectAllData || !rowStartAddress.equals(start)
              || firstLineHasSymbol) {
            if (copyAddress) {
              buffer.append(fRendering.getAddressString(rowStartAddress));
              buffer.append(PANE_SEPERATOR);
            }
            buffer.append(symbol);
            flushContent(buffer);
            newLine();
            continue;
          }
        } else if (copyAddress) {
          // The address shown is that of the first visible column, e.g. row 0x1000, firstColumn 2,
          // 4 addresses per column give 0x1008.
          BigInteger cellAddress = rowStartAddress.add(BigInteger
              .valueOf(firstColumn * addressesPerColumn));
          buffer.append(fRendering.getAddressString(cellAddress));
          buffer.append(PANE_SEPERATOR);
          flushContent(buffer);
        }
        // PANE_BINARY is the content (data) pane
        if (fRendering.getPaneVisible(Rendering.PANE_BINARY)) {

          // determine the number of columns that are presently visible
          int maxNumberOfColumnsToPrint = Math
              .min(
                  numVisColumns,
                  contentViewerRow.getNumberOfDataCells()
                      - firstColumn);

          // Check if the last address of this row is the last address
          // of the range to be copied
          if (maxNumberOfColumnsToPrint <= 0) {
            // The row has no visible data cells, so only a line break is emitted.
            newLine();
          }

          int columnsPrinted = 0;
          for (int j = firstColumn; j < firstColumn + maxNumberOfColumnsToPrint; j++) {
            BigInteger cellAddress = rowStartAddress
                .add(BigInteger.valueOf(j * addressesPerColumn));

            // Cells outside [start, end) are skipped; end itself is excluded.
            if (cellAddress.compareTo(start) < 0)
              continue;

            if (cellAddress.compareTo(end) >= 0)
              break;

            // Separators go between cells only, never before the first.
            if (columnsPrinted++ != 0) {
              buffer.append(CELL_SEPERATOR);
            }
            try {
              String cellValue = ((MemoryRenderingControl) fRendering).getMemoryDataValue(cellAddress);
              buffer.append(cellValue);
            } catch (DebugException de) {
              fRendering.logError(
                  TraditionalRenderingMessages
                      .getString("TraditionalRendering.FAILURE_COPY_OPERATION"), //$NON-NLS-1$
                  de);
              // On a read failure the error is logged and the export stops. Text already flushed
              // stays, and run() still calls doCleanup afterwards.
              return;
            }

            flushContent(buffer);

            // The line ends after the last printable column.
            if ((j + 1) >= firstColumn + maxNumberOfColumnsToPrint) {
              newLine();
            }
          }
        }
      }
    }
  }
  
  /**
   * @see org.eclipse.jface.action.Action#run()
   */
  @Override
  public void run() {

    // The export needs MemoryRenderingControl methods; for any other rendering the action does
    // nothing.
    if (!(fRendering instanceof MemoryRenderingControl)) {
      return;
    }
    // Order matters: setup prepares the output target that processData flushes to, and cleanup
    // releases it.
    setup();
    processData();
    doCleanup();
  }

  /**
   * Subclasses can override to preform setup.
   */
  protected void doCustomSetup() {
    // no op
  }

  /**
   * Subclasses can override to preform Clean up.
   */
  protected void doCustomCleanup() {
    // no op
  }

  /**
   * Delete the content from the buffer
   */
  protected void clearContent() {
    // Subclasses call this after consuming the buffer so the same text is never flushed twice.
    if (buffer != null)
      buffer.delete(0, buffer.length());
  }

  /**
   * Return address column width
   *
   * @param gc
   *          GC
   * @return address column width
   */
  protected int getAddressColumnWidth(GC gc) {

    if (gc == null)
      return 0;

    // Address zero stands in for any address string. A null GC gives a width of 0.
    return gc.stringExtent(
        fRendering.getAddressString(BigInteger.ZERO) + PANE_SEPERATOR).x;
  }

  /**
   * Subclasses can override this method to do post line (row) processing such
   * as adding a new line or whatever is appropriate.
   */
  protected abstract void newLine();

  /**
   * Flush the contents of the buffer based on the underlying purposes.
   *
   * @param buffer
   *          - Buffer containing all text to be flushed
   */
  protected abstract void flushContent(StringBuffer buffer);

}
