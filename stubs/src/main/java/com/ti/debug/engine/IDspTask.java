/* Stand-in for the debug server's per-core services: memory, registers, symbols, breakpoints, disassembly. */
package com.ti.debug.engine;

public interface IDspTask {
    /** @return board and CPU names, e.g. "Board1/C28xx_CPU1" */
    String getFullPathName();

    /** @return the CPU's type, e.g. "C28xx" */
    String getTargetType();

    /** @return the CPU's ISA, e.g. "TMS320C28XX" */
    String getISA();

    IDspUser getUser();

    IMemoryAccess getMemoryAccess();

    IExpressionEvaluator getExpressionEvaluator();

    ISymbolManager getSymbolManager();

    ILocationFactory getLocationFactory();

    IBreakpointManager getBreakpointManager();

    IDisassembler getDisassembler();

    /** @return the register (PC, SP, ST0, ST1, R0..R7) of that name, case ignored, or null */
    IRegister getRegister(String name);
}
