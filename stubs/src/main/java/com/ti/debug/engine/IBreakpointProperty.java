/* Stand-in for the debug server's breakpoint property, a node of the property tree. */
package com.ti.debug.engine;

public interface IBreakpointProperty {
    String getName();

    /** @return the children (empty list for a leaf) */
    IBreakpointProperties getSubProperties();

    /** @return the value as text */
    String getValueText();
}
