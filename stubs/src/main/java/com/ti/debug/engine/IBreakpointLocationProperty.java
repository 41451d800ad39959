/* Stand-in for the debug server's location breakpoint property. */
package com.ti.debug.engine;

public interface IBreakpointLocationProperty extends IBreakpointProperty {
    /** @return a copy of the location; change it and set it back */
    IBreakpointLocation getValue();

    void setValue(IBreakpointLocation location);
}
