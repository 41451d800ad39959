/*
 * Part of the debug server stand-in: a core's program and symbol loader. Loads and verifies run as progress tasks
 * and pass the program's bytes to the core at a simulated probe speed.
 */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.ISymbolManager;
import com.ti.debug.engine.ITargetLocation;
import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.types.IStringEventListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Symbols implements ISymbolManager {
    private static final int CHUNK = 64, CHUNK_MILLIS = 20;

    private final Core fCore;
    private final Map<String, Location> fSymbols = new LinkedHashMap<>();
    private final List<ProgramFile.Line> fLines = new ArrayList<>();
    private String fProgram;
    private Long fEntry;

    Symbols(Core core) {
        fCore = core;
    }

    @Override
    public void requestProgramLoad(String path, IStringEventListener listener) {
        fCore.task(listener, () -> {
            ProgramFile f = ProgramFile.read(path);
            if (f.isa != null && !f.isa.equalsIgnoreCase(fCore.getISA())) {
                MessageDialog d = new MessageDialog("Program Load", String.format(
                        "%s was built for %s, but %s is a %s core. Load it anyway?", Paths.get(path).getFileName(),
                        f.isa, fCore.getFullPathName(), fCore.getISA()), IBaseDialog.IconType.ICON_QUESTION,
                        new String[] { "Yes", "No" }, 1);
                if (fCore.fApp.ask(d) != 0)
                    throw new IOException("Program load cancelled: " + path + " was built for " + f.isa);
            }
            transfer(f.blocks, "Loading program", path, false);
            synchronized (this) {
                fProgram = path;
                fEntry = f.entry;
            }
            setSymbols(f, 0, 0, true);
            fCore.restart();
        });
    }

    @Override
    public void requestBinFileProgramLoad(String path, long address, IStringEventListener listener) {
        fCore.task(listener, () -> {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            transfer(Collections.singletonList(new ProgramFile.Block(IMemoryAccess.PROGRAM_PAGE, address, bytes)),
                    "Loading program", path, false);
            synchronized (this) {
                fProgram = path;
                fEntry = address;
            }
            fCore.restart();
        });
    }

    @Override
    public void requestSymbolLoad(String path, long codeOffset, long dataOffset, IStringEventListener listener) {
        fCore.task(listener, () -> setSymbols(ProgramFile.read(path), codeOffset, dataOffset, true));
    }

    @Override
    public void requestSymbolAdd(String path, long codeOffset, long dataOffset, IStringEventListener listener) {
        fCore.task(listener, () -> setSymbols(ProgramFile.read(path), codeOffset, dataOffset, false));
    }

    @Override
    public void requestProgramVerify(String path, IStringEventListener listener) {
        fCore.task(listener, () -> transfer(ProgramFile.read(path).blocks, "Verifying program", path, true));
    }

    /** Writes (or compares) the blocks chunk by chunk as a progress task. */
    private void transfer(List<ProgramFile.Block> blocks, String action, String path, boolean verify)
            throws Exception {
        int total = blocks.stream().mapToInt(b -> b.bytes.length).sum(), done = 0;
        ProgressTask task = fCore.fApp.startTask(new ProgressTask(action + ": " + Paths.get(path).getFileName(),
                fCore.getFullPathName(), true, total > 0));
        try {
            for (ProgramFile.Block b : blocks) {
                for (int i = 0; i < b.bytes.length; i += CHUNK) {
                    if (task.isCanceled())
                        throw new IOException(ProgressTask.CANCELED);
                    byte[] chunk = Arrays.copyOfRange(b.bytes, i, Math.min(i + CHUNK, b.bytes.length));
                    long address = b.address + i;
                    if (verify) {
                        byte[] read = fCore.fMemory.readMemory(b.page, address, chunk.length);
                        for (int j = 0; j < chunk.length; j++)
                            if (read[j] != chunk[j])
                                throw new IOException(String.format(
                                        "Verification failed at 0x%08X (%s): expected 0x%02X, read 0x%02X",
                                        address + j, Memory.PAGE_NAMES[b.page], chunk[j], read[j]));
                    } else {
                        fCore.fMemory.writeMemory(b.page, address, chunk);
                    }
                    done += chunk.length;
                    task.update(done * 100 / total, String.format("%s 0x%08X", Memory.PAGE_NAMES[b.page], address));
                    Thread.sleep(CHUNK_MILLIS);
                }
            }
            task.complete("");
        } catch (Exception e) {
            task.complete(e.getMessage());
            throw e;
        }
    }

    private synchronized void setSymbols(ProgramFile f, long codeOffset, long dataOffset, boolean replace) {
        if (replace) {
            fSymbols.clear();
            fLines.clear();
        }
        for (ProgramFile.Symbol s : f.symbols)
            fSymbols.put(s.name, s.code ? new Location(IMemoryAccess.PROGRAM_PAGE, s.address + codeOffset)
                    : new Location(IMemoryAccess.DATA_PAGE, s.address + dataOffset));
        for (ProgramFile.Line l : f.lines)
            fLines.add(new ProgramFile.Line(l.file, l.line, l.address + codeOffset));
    }

    synchronized String getProgram() {
        return fProgram;
    }

    synchronized Long getEntry() {
        return fEntry;
    }

    @Override
    public synchronized ITargetLocation getSymbol(String name) {
        return fSymbols.get(name);
    }

    @Override
    public synchronized String getSymbolAt(long address) {
        for (Map.Entry<String, Location> e : fSymbols.entrySet())
            if (e.getValue().fPage == IMemoryAccess.PROGRAM_PAGE && e.getValue().fAddress == address)
                return e.getKey();
        return null;
    }

    /** @return the address of the file line (file matched by name; a line without code moves on), or -1 */
    synchronized long getLineAddress(String file, int line) {
        String name = Paths.get(file).getFileName().toString();
        ProgramFile.Line best = null;
        for (ProgramFile.Line l : fLines)
            if (Paths.get(l.file).getFileName().toString().equals(name) && l.line >= line
                    && (best == null || l.line < best.line))
                best = l;
        return best == null ? -1 : best.address & 0xFFFFFFFFL;
    }
}
