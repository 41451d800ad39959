package com.ti.ccstudio.debug.ui.commands.propertytester;

import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.ui.commands.AbstractDebugHandler;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Tests the profile clock state ("enabled" or "visible") of the cores selected in the Debug view.
 * False while no core is selected.
 */
public class ProfileClockTester extends PropertyTester {

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        ContainerDMContext ctx = AbstractDebugHandler.getSelectedContainerDMContext();
        if (ctx == null)
            return false;
        boolean value = "enabled".equals(property) ? ctx.isProfileClockEnabled() : ctx.isProfileClockVisible();
        return expectedValue == null ? value : expectedValue.equals(Boolean.valueOf(value));
    }
}
