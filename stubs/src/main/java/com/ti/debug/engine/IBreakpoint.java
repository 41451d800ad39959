/*
 * Stand-in for the debug server's breakpoint. Its properties are a tree: "Location" (location), "Condition"
 * (string), "Skip Count" (integer), "Debugger Response" with "Action" (string), "Log File" (file) and, for
 * hardware breakpoints, "Hardware Configuration" with "Type" (string) holding "Overflow" (boolean).
 */
package com.ti.debug.engine;

public interface IBreakpoint {
    int getId();

    /** @return a working copy of the property tree; apply it with setProperties */
    IBreakpointProperties getProperties();

    void setProperties(IBreakpointProperties properties);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** @return the resolved program address, or -1 */
    long getAddress();

    void remove();
}
