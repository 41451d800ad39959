/* Stand-in for the debug server's notice that target memory or a register was written. */
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.IRegister;

public interface IMemoryChangedEventData {
    /** @return the register written, or null for a memory write */
    IRegister getRegister();

    int getPage();

    long getAddress();

    /** @return the number of addresses written */
    int getLength();
}
