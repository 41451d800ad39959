/* Stand-in for the debug server's string breakpoint property. */
package com.ti.debug.engine;

public interface IBreakpointStringProperty extends IBreakpointProperty {
    String getValue();

    void setValue(String value);
}
