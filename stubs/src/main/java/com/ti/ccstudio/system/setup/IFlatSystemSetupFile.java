/* Stand-in for a target configuration file read as a flat list of settings. */
package com.ti.ccstudio.system.setup;

import java.util.Map;

public interface IFlatSystemSetupFile {
    /** The properties of the file's first connection, by name. */
    Map<String, String> getConnectionProperties();
}
