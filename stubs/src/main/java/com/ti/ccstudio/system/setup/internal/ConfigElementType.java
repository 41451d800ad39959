/* Stand-in for the kinds of components in a target configuration. */
package com.ti.ccstudio.system.setup.internal;

public enum ConfigElementType {
    SYSTEM, CONNECTION, BOARD, CPU;

    /** The element name in the file and the icon descriptor, e.g. "cpu". */
    public String tag() {
        return name().toLowerCase();
    }
}
