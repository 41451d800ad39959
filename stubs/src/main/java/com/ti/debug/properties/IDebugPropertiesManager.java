/* Stand-in for the debug server's property manager: makes a core's debug properties. */
package com.ti.debug.properties;

import java.util.Map;

public interface IDebugPropertiesManager {
    /**
     * A debug properties instance for the attribute (a distinct attribute gives a distinct instance),
     * with the properties of the ISA and defaults from the device's properties.
     */
    IDebugProperties getDebugPropertiesWithAttribute(String attribute, String isa, Map<String, String> deviceProperties);
}
