/* Part of the debug server stand-in: a register of a simulated core's register file. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.IRegister;

public class Register implements IRegister {
    final String fName;
    final int fBits;
    final int fIndex;

    Register(String name, int bits, int index) {
        fName = name;
        fBits = bits;
        fIndex = index;
    }

    @Override
    public String getName() {
        return fName;
    }

    @Override
    public int getBitLength() {
        return fBits;
    }

    @Override
    public int getPage() {
        return IMemoryAccess.REGISTER_PAGE;
    }

    long mask() {
        return fBits == 64 ? -1L : (1L << fBits) - 1;
    }

    @Override
    public String toString() {
        return fName;
    }
}
