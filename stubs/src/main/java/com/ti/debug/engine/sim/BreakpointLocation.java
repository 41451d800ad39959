/* Part of the debug server stand-in: a breakpoint location, resolved to a program address on each request. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IBreakpointLocation;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.ITargetLocation;

public class BreakpointLocation implements IBreakpointLocation {
    private final Core fCore;
    private ITargetLocation fAddress;
    private String fSymbol, fFile;
    private int fLine;

    BreakpointLocation(Core core) {
        fCore = core;
    }

    BreakpointLocation copy() {
        BreakpointLocation c = new BreakpointLocation(fCore);
        c.fAddress = fAddress;
        c.fSymbol = fSymbol;
        c.fFile = fFile;
        c.fLine = fLine;
        return c;
    }

    private void clear() {
        fAddress = null;
        fSymbol = fFile = null;
        fLine = 0;
    }

    @Override
    public void setSourceLocation(int line, String file) {
        clear();
        fLine = line;
        fFile = file;
    }

    @Override
    public void setAddressLocation2(ITargetLocation location) {
        clear();
        fAddress = location;
    }

    @Override
    public void setSymbolicLocation(String symbol, ILValue value) {
        clear();
        fSymbol = symbol;
        ITargetLocation at = value.getLocation();
        fAddress = at != null ? at : fCore.program(value.getValue().getDspValue().toLongLong());
    }

    @Override
    public void setSymbolicLocation(String symbol) {
        clear();
        fSymbol = symbol;
    }

    @Override
    public String getSymbol() {
        return fSymbol;
    }

    @Override
    public String getFile() {
        return fFile;
    }

    @Override
    public int getLine() {
        return fLine;
    }

    @Override
    public long getAddress() {
        if (fAddress != null)
            return fAddress.getAddress();
        if (fSymbol != null) {
            ITargetLocation at = fCore.fSymbols.getSymbol(fSymbol);
            return at == null ? -1 : at.getAddress();
        }
        return fFile == null ? -1 : fCore.fSymbols.getLineAddress(fFile, fLine);
    }

    @Override
    public String getText() {
        if (fSymbol != null)
            return fSymbol;
        if (fFile != null)
            return fFile + ", line " + fLine;
        return fAddress == null ? "" : String.format("0x%08X", fAddress.getAddress());
    }
}
