/* Stand-in for the common core plug-in: tells whether the IDE runs for automated tests. */
package com.ti.common.core.internal;

public class CommonCorePlugin {
    /** True when the system property "com.ti.common.testMode" is "true". */
    public static boolean inTestMode() {
        return Boolean.getBoolean("com.ti.common.testMode"); //$NON-NLS-1$
    }
}
