package com.ti.ccstudio.debug;

/**
 * Trace filters for {@link CCSDebugPlugin#debug(String, String)}. A filter is on when the debug option
 * "com.ti.ccstudio.debug.ui/debug/" + filter is true.
 */
public interface IDebugFilter {
	String PROGRESS_TASK = "progressTask"; //$NON-NLS-1$
	String SESSION = "session"; //$NON-NLS-1$
}
