/* Stand-in for the debug server's handle on one core: run control, cycle counter and profile clock. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.ISimpleEventSource;

public interface IDspUser {
    IDspTask getTask();

    int addrSizeInBits(short page);

    /** Starts executing from PC on an engine thread until halt, a breakpoint or a HALT instruction. */
    void run();

    /** Stops execution; returns once the core is halted. */
    void halt();

    boolean isRunning();

    /** @return true when a program is loaded */
    boolean canRestart();

    /** Halts, resets the registers and sets PC to the program's entry point. */
    void restart();

    /** @return the cycles executed since the application was configured */
    long getCycleCount();

    /** Enabling restarts the profile clock at 0. */
    void setProfileClockEnabled(boolean enabled);

    boolean isProfileClockEnabled();

    /** @return the cycles executed while the profile clock was enabled */
    long getProfileClock();

    /** Raised when the core starts running, halts or is restarted. */
    ISimpleEventSource onStateChanged();
}
