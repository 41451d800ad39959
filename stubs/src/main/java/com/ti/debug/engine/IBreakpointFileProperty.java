/* Stand-in for the debug server's file path breakpoint property. */
package com.ti.debug.engine;

public interface IBreakpointFileProperty extends IBreakpointProperty {
    String getValue();

    void setValue(String path);
}
