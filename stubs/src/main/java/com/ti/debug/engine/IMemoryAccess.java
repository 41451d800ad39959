/*
 * Stand-in for the debug server's memory access of a core. Memory is sparse and byte addressed (unwritten bytes
 * read 0), little endian, in pages 0 "Program" and 1 "Data". Requests answer on an engine thread.
 */
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.data.IMemoryChangedEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.IObjectEventSource;
import com.ti.debug.engine.events.types.IStringEventListener;

public interface IMemoryAccess {
    int PROGRAM_PAGE = 0;
    int DATA_PAGE = 1;
    /** The page that registers report. */
    int REGISTER_PAGE = -1;

    /** @return the page names, indexed by page number */
    String[] getPageNames();

    /** @return bytes per address on the page */
    int getAddressableSize(int page);

    IDspValue createDspValue(IDspValue.Type type, long value);

    IDspMemory createDspMemory(IRegister register);

    IDspMemory createDspMemory(int page, long address, int length);

    /** Fills the buffer of the memory object from the target. */
    void requestMemoryRead(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> listener);

    /** Writes the buffer of the memory object to the target. */
    void requestMemoryWrite(IDspMemory memory, IStringEventListener listener);

    byte[] readMemory(int page, long address, int length);

    void writeMemory(int page, long address, byte[] data);

    /** Writes the fill value repeatedly over size addresses (the last copy may be cut). */
    void requestMemoryFill(IDspValue address, int page, int size, IDspValue fillData, IStringEventListener listener);

    /**
     * Saves size addresses as a TI data file: a header line "1651 format address page length" (format is
     * formatIndex + 1, see IDspValue.SupportedType), then one value per line.
     */
    void requestMemorySaveData(IDspValue address, int page, int size, String path, int formatIndex, boolean append,
            IStringEventListener listener);

    /** Saves size addresses as raw bytes; swap reverses the bytes of each typeSize-byte element. */
    void requestMemorySaveRaw(IDspValue address, int page, int size, String path, int typeSize, boolean swap,
            IStringEventListener listener);

    /** Saves the ranges as a program file (see the loader's format); load it with ISymbolManager.requestProgramLoad. */
    void requestMemorySaveCoff(String path, int page, long[] addresses, int[] sizes, IStringEventListener listener);

    /** Saves size addresses as plain binary. */
    void requestMemorySaveBin(IDspValue address, int page, int size, String path, IStringEventListener listener);

    /** Loads a TI data file at the address, at most size addresses (all when size <= 0). */
    void requestMemoryLoad(IDspValue address, int page, int size, String path, IStringEventListener listener);

    /** Same as requestMemoryLoad. */
    void requestMemoryLoadData(IDspValue address, int page, int size, String path, IStringEventListener listener);

    /** Loads a raw file saved by requestMemorySaveRaw with the same typeSize and swap. */
    void requestMemoryLoadRaw(IDspValue address, int page, String path, int typeSize, boolean swap,
            IStringEventListener listener);

    /** Raised after a write to memory or to a register. */
    IObjectEventSource<IMemoryChangedEventData> onMemoryChanged();
}
