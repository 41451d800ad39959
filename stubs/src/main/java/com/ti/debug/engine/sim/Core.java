/*
 * Part of the debug server stand-in: one simulated core. It is both the core's user handle and its task, holds
 * the register file (PC, SP, ST0, ST1, R0..R7), executes the program on its own thread while running, and
 * manages the core's debug properties.
 */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IBreakpointManager;
import com.ti.debug.engine.IDisassembler;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IExpressionEvaluator;
import com.ti.debug.engine.ILocationFactory;
import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.ISymbolManager;
import com.ti.debug.engine.ITargetLocation;
import com.ti.debug.engine.events.types.ISimpleEventSource;
import com.ti.debug.engine.events.types.IStringEventListener;
import com.ti.debug.properties.DebugProperties;
import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.Property;

import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.Map;

public class Core implements IDspUser, IDspTask, ILocationFactory, IDebugPropertiesManager {
    /** The disassembly style property the disassembler follows: mnemonics in "Upper" or "Lower" case. */
    static final String MNEMONIC_CASE = "Mnemonic case";
    /** Register values after a reset: ST1 has INTM (bit 0) and DBGM (bit 1) set. */
    private static final long ST1_RESET = 3, SP_RESET = 0x400;
    private static final int STEPS_PER_TICK = 1000;

    interface Job {
        void run() throws Exception;
    }

    final Application fApp;
    private final String fPath, fType, fIsa;
    final Memory fMemory = new Memory(this);
    final Symbols fSymbols = new Symbols(this);
    final Evaluator fEvaluator = new Evaluator(this);
    final Breakpoints fBreakpoints = new Breakpoints(this);
    private final Disassembler fDisassembler = new Disassembler(this);
    private final Register[] fRegisters = new Register[12];
    private final long[] fRegs = new long[12];
    private final EventSource<Object> fStateChanged = new EventSource<>();
    private volatile boolean fRunning, fAlive = true;
    private Thread fRunner;
    private long fCycles, fProfileClock;
    private boolean fProfileOn;
    private final Map<String, IDebugProperties> fProperties = new HashMap<>();

    Core(Application app, String path, String type, String isa) {
        fApp = app;
        fPath = path;
        fType = type;
        fIsa = isa;
        String[] names = { "PC", "SP", "ST0", "ST1" };
        for (int i = 0; i < fRegisters.length; i++)
            fRegisters[i] = i < 4 ? new Register(names[i], i < 2 ? 32 : 16, i) : new Register("R" + (i - 4), 32, i);
        reset();
    }

    boolean isAlive() {
        return fAlive;
    }

    /** Halts the core for good; its requests answer with an error from now on. */
    void kill() {
        fAlive = false;
        halt();
    }

    static String perform(Job job) {
        try {
            job.run();
            return "";
        } catch (NoSuchFileException e) {
            return "Cannot open file " + e.getMessage();
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /** Runs a short request on the application's request thread. */
    void request(IStringEventListener listener, Job job) {
        fApp.request(() -> listener.onEvent(fAlive ? perform(job) : Application.NOT_CONFIGURED));
    }

    /** Runs a long request (load, verify) on the application's task thread. */
    void task(IStringEventListener listener, Job job) {
        fApp.task(() -> listener.onEvent(fAlive ? perform(job) : Application.NOT_CONFIGURED));
    }

    /** The properties of an attribute; the core itself uses those of its full path name. */
    @Override
    public synchronized IDebugProperties getDebugPropertiesWithAttribute(String attribute, String isa,
            Map<String, String> deviceProperties) {
        return fProperties.computeIfAbsent(attribute, a -> new DebugProperties(new Property(
                getTargetType() + "_DisassemblyStyleNode", new Property(MNEMONIC_CASE, "Upper", "Upper", "Lower"))));
    }

    // ---- IDspTask

    @Override
    public String getFullPathName() {
        return fPath;
    }

    @Override
    public String getTargetType() {
        return fType;
    }

    @Override
    public String getISA() {
        return fIsa;
    }

    @Override
    public IDspUser getUser() {
        return this;
    }

    @Override
    public IMemoryAccess getMemoryAccess() {
        return fMemory;
    }

    @Override
    public IExpressionEvaluator getExpressionEvaluator() {
        return fEvaluator;
    }

    @Override
    public ISymbolManager getSymbolManager() {
        return fSymbols;
    }

    @Override
    public ILocationFactory getLocationFactory() {
        return this;
    }

    @Override
    public IBreakpointManager getBreakpointManager() {
        return fBreakpoints;
    }

    @Override
    public IDisassembler getDisassembler() {
        return fDisassembler;
    }

    @Override
    public IRegister getRegister(String name) {
        for (Register r : fRegisters)
            if (r.fName.equalsIgnoreCase(name))
                return r;
        return null;
    }

    synchronized long getRegisterValue(IRegister register) {
        return fRegs[((Register) register).fIndex];
    }

    void setRegisterValue(IRegister register, long value) {
        Register r = (Register) register;
        synchronized (this) {
            fRegs[r.fIndex] = value & r.mask();
        }
        fMemory.fireChanged(r, IMemoryAccess.REGISTER_PAGE, 0, 1);
    }

    // ---- ILocationFactory

    @Override
    public ITargetLocation program(long address) {
        return new Location(IMemoryAccess.PROGRAM_PAGE, address);
    }

    // ---- IDspUser

    @Override
    public IDspTask getTask() {
        return this;
    }

    @Override
    public int addrSizeInBits(short page) {
        return Memory.ADDRESS_BITS;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (fRunning || !fAlive)
                return;
            fRunning = true;
            fRunner = new Thread(this::execute, fPath);
            fRunner.setDaemon(true);
            fRunner.start();
        }
        fStateChanged.fire(null);
    }

    private void execute() {
        boolean resumed = true;
        while (fRunning) {
            for (int i = 0; i < STEPS_PER_TICK && fRunning; i++) {
                synchronized (this) {
                    long pc = fRegs[Isa.PC];
                    if (!resumed && fBreakpoints.hit(pc)) {
                        fRunning = false;
                        break;
                    }
                    resumed = false;
                    int cycles = Isa.execute(fRegs, fMemory.readMemory(IMemoryAccess.PROGRAM_PAGE, pc, 4));
                    fCycles += Math.abs(cycles);
                    if (fProfileOn)
                        fProfileClock += Math.abs(cycles);
                    if (cycles <= 0)
                        fRunning = false;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fRunning = false;
            }
        }
        fStateChanged.fire(null);
    }

    @Override
    public void halt() {
        Thread runner;
        synchronized (this) {
            fRunning = false;
            runner = fRunner;
        }
        if (runner != null && runner != Thread.currentThread()) {
            try {
                runner.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public boolean isRunning() {
        return fRunning;
    }

    @Override
    public boolean canRestart() {
        return fSymbols.getProgram() != null;
    }

    private synchronized void reset() {
        java.util.Arrays.fill(fRegs, 0);
        Long entry = fSymbols.getEntry();
        fRegs[Isa.PC] = entry == null ? 0 : entry;
        fRegs[Isa.SP] = SP_RESET;
        fRegs[Isa.ST1] = ST1_RESET;
    }

    @Override
    public void restart() {
        halt();
        reset();
        fStateChanged.fire(null);
    }

    @Override
    public synchronized long getCycleCount() {
        return fCycles;
    }

    @Override
    public synchronized void setProfileClockEnabled(boolean enabled) {
        if (enabled && !fProfileOn)
            fProfileClock = 0;
        fProfileOn = enabled;
    }

    @Override
    public synchronized boolean isProfileClockEnabled() {
        return fProfileOn;
    }

    @Override
    public synchronized long getProfileClock() {
        return fProfileClock;
    }

    @Override
    public ISimpleEventSource onStateChanged() {
        return fStateChanged;
    }

    @Override
    public String toString() {
        return fPath;
    }
}
