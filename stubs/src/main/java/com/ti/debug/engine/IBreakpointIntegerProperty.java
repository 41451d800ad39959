/* Stand-in for the debug server's integer breakpoint property. */
package com.ti.debug.engine;

public interface IBreakpointIntegerProperty extends IBreakpointProperty {
    long getValue();

    void setValue(long value);
}
