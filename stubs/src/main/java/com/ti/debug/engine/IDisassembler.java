/*
 * Stand-in for the debug server's disassembler and assembler. Instructions are 4 bytes: NOP, MOV Rd,#imm16,
 * ADD/SUB/MPY Rd,Rs, B addr24, SETC bit, CLRC bit (bits of ST1), HALT; other words show as ".word".
 */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.IStringEventListener;

public interface IDisassembler {
    /** @return count instructions from the program page, starting at the address */
    IInstruction[] disassemble(long address, int count);

    /** Assembles the instruction and writes it at the address of the program page. */
    void requestPatchAssembly(long address, String instruction, IStringEventListener listener);
}
