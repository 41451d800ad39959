/*
 * Command handler that collects the debugger's breakpoints from the current selection and opens
 * the attach dialog on them; with none selected, nothing happens.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.actions;

import com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint;
import com.ti.ccstudio.debug.internal.ui.breakpoint.dialogs.AttachDebugContextDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the Attach to Debug Contexts dialog on the debugger's breakpoints selected in the
 * Breakpoints view.
 */
public class AttachDebugContextHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        List<ICCSBreakpoint> bps = new ArrayList<ICCSBreakpoint>();
        // A selection that is not structured contributes no breakpoints, and selected objects of
        // other kinds are skipped, not rejected.
        if (selection instanceof IStructuredSelection) {
            for (Object o : ((IStructuredSelection) selection).toList()) {
                if (o instanceof ICCSBreakpoint) {
                    bps.add((ICCSBreakpoint) o);
                }
            }
        }
        // The dialog is opened only with at least one breakpoint, so it never starts on an empty
        // array.
        if (!bps.isEmpty()) {
            new AttachDebugContextDialog(HandlerUtil.getActiveShell(event), bps.toArray(new ICCSBreakpoint[bps.size()]))
                    .open();
        }
        // The handler always returns null as the command result.
        return null;
    }
}
