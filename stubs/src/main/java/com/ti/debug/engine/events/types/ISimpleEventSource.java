/* Stand-in for the debug server's source of events without data. */
package com.ti.debug.engine.events.types;

public interface ISimpleEventSource {
    void addISimpleEventListener(ISimpleEventListener listener);

    void removeISimpleEventListener(ISimpleEventListener listener);
}
