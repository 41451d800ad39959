/* Stand-in for CDT's ICDebugConstants: preference keys of the C/C++ debug core. */
package org.eclipse.cdt.debug.core;

public interface ICDebugConstants {
	String PLUGIN_ID = "org.eclipse.cdt.debug.core";

	/** Project preference naming the toggle-breakpoint factory of a project; as a system property "true" enables per-project factories. */
	String PREF_TOGGLE_BREAKPOINT_MODEL_IDENTIFIER = PLUGIN_ID + ".toggleBreakpointModel";
}
