/* Stand-in for CDT's CDebugUtils: the toggle-breakpoint factory chosen for a project, kept in its project preferences. */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class CDebugUtils {

	/** The id of the project's toggle-breakpoint factory, or null when none was set. */
	public static String getToggleBreakpointFactory(IProject project) {
		return preferences(project).get(ICDebugConstants.PREF_TOGGLE_BREAKPOINT_MODEL_IDENTIFIER, null);
	}

	public static void setToggleBreakpointFactory(IProject project, String factoryId) {
		IEclipsePreferences prefs = preferences(project);
		prefs.put(ICDebugConstants.PREF_TOGGLE_BREAKPOINT_MODEL_IDENTIFIER, factoryId);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			ILog.of(CDebugUtils.class).error("Cannot store the toggle breakpoint factory of " + project.getName(), e);
		}
	}

	private static IEclipsePreferences preferences(IProject project) {
		return new ProjectScope(project).getNode(ICDebugConstants.PLUGIN_ID);
	}
}
