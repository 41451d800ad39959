package com.ti.ccstudio.debug.ui.memoryView.actions;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import org.eclipse.cdt.debug.ui.memory.traditional.Rendering;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

/**
 * Memory rendering widget copy action implementation
 */
public class CopyAction extends AbstractExportViewAction {
  // Clipboard instance
  Clipboard clip = null;

  // Buffer holding contents that are already exported and are to be transferred
  // to the clipboard
  StringBuffer clipBoardContent = null;

  /**
   * Create an instance of this class
   *
   * @param rendering
   *          The Memory Rendering widget
   * @param allData
   *          If true, Memory View visible part data is exported
   * @param copyAddress
   *          If true, the row addresses are copied as well
   */
  public CopyAction(Rendering rendering, boolean allData, boolean copyAddress) {
    super(rendering, allData, copyAddress);

    String label;
    if (allData) {
      label = (CCSDebugUIMessages.ContextMenu_visibleCells_label);
    } else {
      label = (CCSDebugUIMessages.ContextMenu_currentSelction_label);
    }
    if (copyAddress) {
      // The label gets this suffix when row addresses are copied as well.
      label = label + " with Address";
    }
    setText(label);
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
    // A clipboard is created per run in doCustomSetup and released here after each run.
    if (clip != null) {
      clip.dispose();
      clip = null;
    }
    if (clipBoardContent != null)
      clipBoardContent.delete(0, clipBoardContent.length());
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
    // A fresh accumulator per run, so earlier copies never carry over.
    clipBoardContent = new StringBuffer();
    clip = new Clipboard(fRendering.getDisplay());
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
    StringBuffer s = new StringBuffer();
    // The line break goes through flushContent, so it lands in the accumulated clipboard text.
    s.append("\n"); //$NON-NLS-1$
    flushContent(s);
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
    if ((buffer != null) && buffer.length() > 0) {
      // Transfer data to the clipboard
      TextTransfer plainTextTransfer = TextTransfer.getInstance();
      // Each flush puts the full accumulated text on the clipboard, so it always holds everything
      // exported so far.
      clipBoardContent.append(buffer.toString());
      clip.setContents(new Object[] { clipBoardContent.toString() },
          new Transfer[] { plainTextTransfer });
    }
    // Empties the base buffer even when nothing was appended, so no text is appended twice.
    clearContent();
  }
}
