/* Stand-in for the debug server's boolean breakpoint property. */
package com.ti.debug.engine;

public interface IBreakpointBooleanProperty extends IBreakpointProperty {
    boolean getValue();

    void setValue(boolean value);
}
