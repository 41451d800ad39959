/* Stand-in for the debug server's property model: a core's tree of debug properties. */
package com.ti.debug.properties;

public interface IDebugProperties {
    /** The property or node of that name anywhere in the tree; null if none. */
    IProperty getProperty(String name);

    /** The values of all properties, as text that loadSettings reads. */
    String saveSettings();

    /** Sets the properties named in settings (from saveSettings) to their values there. */
    void loadSettings(String settings);
}
