/* Stand-in for the device model's instruction set: the ISA name the debugger uses (e.g. "TMS320C28XX") and its family. */
package com.ti.ccstudio.devicemodel;

import com.ti.common.core.ICommonTypes.DeviceFamily;

public class ISAFamily {
    private final String nameForDebugger;

    public ISAFamily(String nameForDebugger) {
        this.nameForDebugger = nameForDebugger;
    }

    /** The ISA as the target configuration's cpu "isa" attribute and the debugger name it. */
    public String getNameForDebugger() {
        return nameForDebugger;
    }

    public DeviceFamily toCommonType() {
        String n = nameForDebugger.toUpperCase();
        if (n.contains("MSP430")) //$NON-NLS-1$
            return DeviceFamily.MSP430;
        if (n.contains("C28")) //$NON-NLS-1$
            return DeviceFamily.C2000;
        if (n.contains("ARM") || n.contains("CORTEX")) //$NON-NLS-1$ //$NON-NLS-2$
            return DeviceFamily.ARM;
        if (n.contains("C6")) //$NON-NLS-1$
            return DeviceFamily.C6000;
        if (n.contains("C55")) //$NON-NLS-1$
            return DeviceFamily.C5500;
        return DeviceFamily.OTHER;
    }

    public DeviceFamily getFamily() {
        return toCommonType();
    }
}
