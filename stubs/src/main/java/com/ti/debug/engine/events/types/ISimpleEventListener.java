/* Stand-in for the debug server's listener of an event without data. */
package com.ti.debug.engine.events.types;

public interface ISimpleEventListener {
    void onEvent();
}
