/* Stand-in for the debug server's register description; read and write it through IMemoryAccess.createDspMemory. */
package com.ti.debug.engine;

public interface IRegister {
    String getName();

    int getBitLength();

    /** @return IMemoryAccess.REGISTER_PAGE */
    int getPage();
}
