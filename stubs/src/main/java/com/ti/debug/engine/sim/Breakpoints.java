/*
 * Part of the debug server stand-in: a core's breakpoints. A running core halts at an enabled breakpoint's address
 * when its "Condition" is empty or non-zero, after "Skip Count" hits were skipped, unless "Debugger Response.Action"
 * is "Continue"; each hit is appended to the "Debugger Response.Log File" when one is set.
 */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IBreakpoint;
import com.ti.debug.engine.IBreakpointManager;
import com.ti.debug.engine.IBreakpointProperties;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Breakpoints implements IBreakpointManager {
    private final Core fCore;
    private final List<Bp> fList = new CopyOnWriteArrayList<>();
    private int fNextId = 1;

    Breakpoints(Core core) {
        fCore = core;
    }

    @Override
    public synchronized IBreakpoint createBreakpoint(boolean hardware) {
        Bp bp = new Bp(fNextId++, hardware);
        fList.add(bp);
        return bp;
    }

    @Override
    public IBreakpoint[] getBreakpoints() {
        return fList.toArray(new IBreakpoint[0]);
    }

    /** @return true if the core must halt at the address */
    boolean hit(long pc) {
        boolean halt = false;
        for (Bp bp : fList)
            if (bp.fEnabled && bp.getAddress() == pc)
                halt |= bp.hit(pc);
        return halt;
    }

    class Bp implements IBreakpoint {
        private final int fId;
        private volatile Props fProps = new Props();
        private volatile boolean fEnabled;
        private int fSkipped;

        Bp(int id, boolean hardware) {
            fId = id;
            fProps.add(new Props.Loc("Location", new BreakpointLocation(fCore)))
                    .add(new Props.Str("Condition", ""))
                    .add(new Props.Int("Skip Count", 0))
                    .add(new Props.Group("Debugger Response").with(new Props.Str("Action", "Remain Halted"))
                            .with(new Props.File("Log File", "")));
            if (hardware)
                fProps.add(new Props.Group("Hardware Configuration")
                        .with(new Props.Str("Type", "Breakpoint").with(new Props.Bool("Overflow", false))));
        }

        private boolean hit(long pc) {
            String condition = fProps.find("Condition").getValueText();
            if (!condition.trim().isEmpty()) {
                Evaluator.Result r = fCore.fEvaluator.evaluate(condition);
                if (!r.fError.isEmpty() || r.fValue.toLongLong() == 0)
                    return false;
            }
            if (fSkipped < ((Props.Int) fProps.find("Skip Count")).fValue) {
                fSkipped++;
                return false;
            }
            fSkipped = 0;
            String log = fProps.find("Debugger Response.Log File").getValueText();
            if (!log.isEmpty()) {
                try (FileWriter w = new FileWriter(log, true)) {
                    w.write(String.format("Breakpoint %d hit at 0x%08X, cycle %d%n", fId, pc, fCore.getCycleCount()));
                } catch (IOException e) {
                    // the hit still counts
                }
            }
            return !"Continue".equalsIgnoreCase(fProps.find("Debugger Response.Action").getValueText());
        }

        @Override
        public int getId() {
            return fId;
        }

        @Override
        public IBreakpointProperties getProperties() {
            return fProps.copy();
        }

        @Override
        public void setProperties(IBreakpointProperties properties) {
            fProps = ((Props) properties).copy();
        }

        @Override
        public boolean isEnabled() {
            return fEnabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            fEnabled = enabled;
        }

        @Override
        public long getAddress() {
            return ((Props.Loc) fProps.find("Location")).fValue.getAddress();
        }

        @Override
        public void remove() {
            fList.remove(this);
        }
    }
}
