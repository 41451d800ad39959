/* Stand-in for CDT DSF's IDisassemblySelection: a text selection of disassembly lines. */
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.jface.text.ITextSelection;

public interface IDisassemblySelection extends ITextSelection {
    /** @return the address of the first selected line, or null */
    IAddress getStartAddress();
}
