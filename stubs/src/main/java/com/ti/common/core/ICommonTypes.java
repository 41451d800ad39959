/* Stand-in for the common types shared by the IDE's components. */
package com.ti.common.core;

public interface ICommonTypes {
    /** The device families, as an ISA's name tells them. */
    enum DeviceFamily {
        MSP430, C2000, ARM, C6000, C5500, OTHER;

        public String getName() {
            return name();
        }
    }
}
