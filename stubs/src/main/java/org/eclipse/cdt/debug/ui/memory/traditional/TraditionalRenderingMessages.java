/* Stand-in for CDT's TraditionalRenderingMessages: the texts of the traditional memory rendering. */
package org.eclipse.cdt.debug.ui.memory.traditional;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TraditionalRenderingMessages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("org.eclipse.cdt.debug.ui.memory.traditional.messages");

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
