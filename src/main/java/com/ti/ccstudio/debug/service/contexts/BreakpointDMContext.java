package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.internal.ui.breakpoint.utils.BreakpointUIUtils;
import com.ti.debug.engine.IBreakpoint;
import com.ti.debug.engine.IBreakpointProperty;

/**
 * A breakpoint of the debug server on one core; its parent is the core's breakpoint manager context.
 */
public class BreakpointDMContext extends AbstractDMContext {
    private final IBreakpoint fBreakpoint;

    public BreakpointDMContext(BreakpointManagerDMContext parent, IBreakpoint breakpoint) {
        super(parent.getSessionId(), parent);
        fBreakpoint = breakpoint;
    }

    public IBreakpoint getBreakpoint() {
        return fBreakpoint;
    }

    /** @return the property of that full name (e.g. "Debugger Response.Action"), or null */
    public IBreakpointProperty getProperty(String name) {
        return BreakpointUIUtils.getProperty(fBreakpoint.getProperties(), name);
    }

    /** @return the property's value as text, or null when it has none */
    public String getPropertyValue(IBreakpointProperty property) {
        String value = property.getValueText();
        return value == null || value.length() == 0 ? null : value;
    }
}
