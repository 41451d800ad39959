/* Stand-in for the debug server's breakpoint location: an address, a symbol or a source line. */
package com.ti.debug.engine;

public interface IBreakpointLocation {
    void setSourceLocation(int line, String file);

    void setAddressLocation2(ITargetLocation location);

    /** The symbol's address comes from the evaluated value's location, else its value. */
    void setSymbolicLocation(String symbol, ILValue value);

    /** The symbol is resolved through the core's symbols, now and after each symbol load. */
    void setSymbolicLocation(String symbol);

    /** @return the symbol, or null */
    String getSymbol();

    /** @return the source file, or null */
    String getFile();

    /** @return the source line, or 0 */
    int getLine();

    /** @return the resolved program address, or -1 */
    long getAddress();

    /** @return e.g. "0x8000", "main" or "main.c, line 12" */
    String getText();
}
