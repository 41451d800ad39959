/* Stand-in for the target configuration UI utilities. */
package com.ti.ccstudio.system.setup.ui.util;

import com.ti.ccstudio.system.setup.internal.ConfigElementType;

public class TargetConfigUtils {
    /** The type whose descriptor (see ISystemSetupComponent.getIconDescriptor) is given; null if none. */
    public static ConfigElementType getTypeFromDBDescription(String description) {
        for (ConfigElementType type : ConfigElementType.values())
            if (type.tag().equals(description))
                return type;
        return null;
    }
}
