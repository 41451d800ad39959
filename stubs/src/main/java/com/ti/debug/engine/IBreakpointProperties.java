/* Stand-in for the debug server's list of breakpoint properties. */
package com.ti.debug.engine;

public interface IBreakpointProperties {
    int getCount();

    IBreakpointProperty getItem(int index);
}
