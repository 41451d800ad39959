package com.ti.ccstudio.debug.internal.breakpoint;

import com.ti.ccstudio.debug.service.contexts.BreakpointDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/**
 * Links a breakpoint of the workspace to its breakpoint on a core.
 */
public class BreakpointTargetData {
    public final ThreadDMContext threadDmc;
    public final BreakpointDMContext bpDmc;

    public BreakpointTargetData(ThreadDMContext threadDmc, BreakpointDMContext bpDmc) {
        this.threadDmc = threadDmc;
        this.bpDmc = bpDmc;
    }
}
