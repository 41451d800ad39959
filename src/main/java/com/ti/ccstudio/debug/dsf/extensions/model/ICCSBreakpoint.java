package com.ti.ccstudio.debug.dsf.extensions.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * A breakpoint of the debugger, set on a core of the debug server.
 */
public interface ICCSBreakpoint extends IBreakpoint {
    /** Breakpoint types returned by {@link #getType()}. */
    int TYPE_ADDRESS = 1;
    int TYPE_FILE_LINE = 2;
    int TYPE_FUNCTION = 3;

    /** @return the breakpoint's address on the target, or null if it is not set on a core */
    IAddress getAddress() throws CoreException;

    /** @return one of the TYPE_ constants */
    int getType() throws CoreException;

    /** @return the symbol at the breakpoint's location, or null */
    ISymbolInfo getSymbolInfo() throws CoreException;
}
