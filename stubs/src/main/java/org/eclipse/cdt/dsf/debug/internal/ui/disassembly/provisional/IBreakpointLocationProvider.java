/* Stand-in for CDT DSF's IBreakpointLocationProvider: where a breakpoint shows in the Disassembly view. */
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.model.IBreakpoint;

public interface IBreakpointLocationProvider {
    /** @return the breakpoint's addresses in the debug context, or null if it does not belong there */
    IAddress[] getAddresses(IBreakpoint breakpoint, IAdaptable debugContext);

    /** @return the address of the breakpoint's label, or null */
    IAddress getLabelAddress(IBreakpoint breakpoint, IAdaptable debugContext);

    /** @return the source line, or 0 */
    int getLineNumber(IBreakpoint breakpoint, IAdaptable debugContext);

    /** @return the source file, or null */
    String getSourceFile(IBreakpoint breakpoint, IAdaptable debugContext);
}
