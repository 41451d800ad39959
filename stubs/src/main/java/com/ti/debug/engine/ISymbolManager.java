/* Stand-in for the debug server's program and symbol loader of a core (file format: see sim.ProgramFile). */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.IStringEventListener;

public interface ISymbolManager {
    /** Loads a program file (or Intel HEX file): bytes, symbols and entry point; runs as a progress task. */
    void requestProgramLoad(String path, IStringEventListener listener);

    /** Loads a binary file's bytes at the address of the program page. */
    void requestBinFileProgramLoad(String path, long address, IStringEventListener listener);

    /** Replaces the symbols with the file's, code symbols moved by codeOffset and data symbols by dataOffset. */
    void requestSymbolLoad(String path, long codeOffset, long dataOffset, IStringEventListener listener);

    /** Adds the file's symbols to the loaded ones, with the offsets. */
    void requestSymbolAdd(String path, long codeOffset, long dataOffset, IStringEventListener listener);

    /** Compares memory with the file; the error names the first difference. */
    void requestProgramVerify(String path, IStringEventListener listener);

    /** @return the symbol's location, or null */
    ITargetLocation getSymbol(String name);

    /** @return the name of a code symbol at the address, or null */
    String getSymbolAt(long address);
}
