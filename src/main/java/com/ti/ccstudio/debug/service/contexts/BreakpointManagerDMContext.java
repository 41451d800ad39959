package com.ti.ccstudio.debug.service.contexts;

/**
 * The breakpoints of one core; its parent is the core's thread context.
 */
public class BreakpointManagerDMContext extends AbstractDMContext {
    private final ThreadDMContext fThreadDmc;

    public BreakpointManagerDMContext(ThreadDMContext threadDmc) {
        super(threadDmc.getSessionId(), threadDmc);
        fThreadDmc = threadDmc;
    }

    /**
     * @return the name breakpoints are attached by: the core's full path name, the same string as
     *         {@link ThreadDMContext#getDisplayName()}
     */
    public String getName() {
        return fThreadDmc.getDisplayName();
    }

    public ThreadDMContext getThreadDMContext() {
        return fThreadDmc;
    }
}
