/* Part of the debug server stand-in: disassembles the program page and patches instructions into it. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IDisassembler;
import com.ti.debug.engine.IInstruction;
import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.events.types.IStringEventListener;

public class Disassembler implements IDisassembler {
    private final Core fCore;

    Disassembler(Core core) {
        fCore = core;
    }

    @Override
    public IInstruction[] disassemble(long address, int count) {
        byte[] code = fCore.fMemory.readMemory(IMemoryAccess.PROGRAM_PAGE, address, 4 * count);
        boolean lower = "Lower".equals(fCore.getDebugPropertiesWithAttribute(fCore.getFullPathName(), null, null)
                .getProperty(Core.MNEMONIC_CASE).getValue());
        IInstruction[] result = new IInstruction[count];
        for (int i = 0; i < count; i++) {
            long at = (address + 4 * i) & 0xFFFFFFFFL;
            byte[] word = java.util.Arrays.copyOfRange(code, 4 * i, 4 * i + 4);
            String decoded = Isa.decode(word);
            String shown = decoded != null ? decoded : String.format(".word 0x%08X", Memory.fromBytes(word, 0, 4));
            String text = lower ? shown.toLowerCase() : shown;
            result[i] = new IInstruction() {
                public long getAddress() { return at; }
                public byte[] getBytes() { return word; }
                public String getText() { return text; }
            };
        }
        return result;
    }

    @Override
    public void requestPatchAssembly(long address, String instruction, IStringEventListener listener) {
        fCore.request(listener, () -> fCore.fMemory.writeMemory(IMemoryAccess.PROGRAM_PAGE, address,
                Isa.assemble(instruction, fCore.fSymbols)));
    }
}
