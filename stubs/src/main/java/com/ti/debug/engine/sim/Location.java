/* Part of the debug server stand-in: a page and address on a core. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.ITargetLocation;

public class Location implements ITargetLocation {
    final int fPage;
    final long fAddress;

    Location(int page, long address) {
        fPage = page;
        fAddress = address & 0xFFFFFFFFL;
    }

    @Override
    public int getPage() {
        return fPage;
    }

    @Override
    public long getAddress() {
        return fAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location && ((Location) o).fPage == fPage && ((Location) o).fAddress == fAddress;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(fAddress) * 31 + fPage;
    }

    @Override
    public String toString() {
        return String.format("0x%08X", fAddress);
    }
}
