/* Stand-in for CDT DSF's IDisassemblyPart: the Disassembly view as seen by its commands. */
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.ui.IWorkbenchPart;

public interface IDisassemblyPart extends IWorkbenchPart {
    /** Reads the instructions and breakpoints again from the target. */
    void refresh();

    /** @return the address shown on the line, or null */
    IAddress getAddressOfLine(int line);
}
