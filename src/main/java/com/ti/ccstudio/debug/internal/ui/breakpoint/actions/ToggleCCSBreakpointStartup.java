package com.ti.ccstudio.debug.internal.ui.breakpoint.actions;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IStartup;

/**
 * Loads {@link ToggleCCSBreakpointTester} at startup, so that projects added to the workspace get
 * the debugger's toggle-breakpoint factory from the start.
 */
public class ToggleCCSBreakpointStartup implements IStartup {

    public void earlyStartup() {
        try {
            new TestExpression("com.ti.ccstudio.debug.ui", "isCEditorSupportsCCSBreakpoint", null, null, true) //$NON-NLS-1$ //$NON-NLS-2$
                    .evaluate(new EvaluationContext(null, new Object()));
        } catch (CoreException e) {
            CCSDebugUIPlugin.log(e);
        }
    }
}
