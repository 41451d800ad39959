/* Stand-in for the debug server's breakpoint list of a core. */
package com.ti.debug.engine;

public interface IBreakpointManager {
    /** @return a new disabled breakpoint with the default property tree (hardware ones get "Hardware Configuration") */
    IBreakpoint createBreakpoint(boolean hardware);

    IBreakpoint[] getBreakpoints();
}
