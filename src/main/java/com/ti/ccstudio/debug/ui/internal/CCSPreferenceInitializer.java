/*
 * Sets the plug-in's default preference values, used wherever no value is stored. The Debug view
 * opens and activates automatically, PREF_PORMPT_FOR_SYNC_GROUP is true, and both module offsets
 * are zero.
 */
package com.ti.ccstudio.debug.ui.internal;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.DebugViewOpener;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/** The defaults of the plug-in's preferences. */
public class CCSPreferenceInitializer extends AbstractPreferenceInitializer {
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = CCSDebugUIPlugin.getDefault().getPreferenceStore();
		store.setDefault(DebugViewOpener.PREF__AUTOMATICALLY_OPEN_DEBUG_VIEW, true);
		store.setDefault(DebugViewOpener.PREF__AUTOMATICALLY_ACTIVATE_DEBUG_VIEW, true);
		store.setDefault("PREF_PORMPT_FOR_SYNC_GROUP", true); //$NON-NLS-1$
		// The offsets are kept as strings, so their default is the text "0".
		store.setDefault("MODULES_CODE_OFFSET", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("MODULES_DATA_OFFSET", "0"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
