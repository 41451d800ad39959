/* Stand-in for CDT's CDIDebugModel: the identifier of the C/C++ debug model. */
package org.eclipse.cdt.debug.core;

public class CDIDebugModel {

	public static String getPluginIdentifier() {
		return ICDebugConstants.PLUGIN_ID;
	}
}
