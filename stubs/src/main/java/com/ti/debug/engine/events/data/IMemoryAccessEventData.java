/* Stand-in for the debug server's completion data of a memory read. */
package com.ti.debug.engine.events.data;

public interface IMemoryAccessEventData {
    /** @return true if the read did not happen (the application was deconfigured meanwhile) */
    boolean wasRequestAborted();
}
