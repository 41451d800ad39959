/* Stand-in for CDT DSF's DisassemblySelection: a text selection of the Disassembly view with its start address. */
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.jface.text.ITextSelection;

public class DisassemblySelection implements IDisassemblySelection {
    private final ITextSelection fSelection;
    private final IAddress fStartAddress;

    public DisassemblySelection(ITextSelection selection, IDisassemblyPart part) {
        fSelection = selection;
        // Only the start address is taken from the part, whereas CDT's selection also works out
        // the source file and line of the selection.
        fStartAddress = part.getAddressOfLine(selection.getStartLine());
    }

    @Override
    public IAddress getStartAddress() {
        return fStartAddress;
    }

    @Override
    public int getOffset() {
        return fSelection.getOffset();
    }

    @Override
    public int getLength() {
        return fSelection.getLength();
    }

    @Override
    public int getStartLine() {
        return fSelection.getStartLine();
    }

    @Override
    public int getEndLine() {
        return fSelection.getEndLine();
    }

    @Override
    public String getText() {
        return fSelection.getText();
    }

    @Override
    public boolean isEmpty() {
        return fSelection.isEmpty();
    }
}
