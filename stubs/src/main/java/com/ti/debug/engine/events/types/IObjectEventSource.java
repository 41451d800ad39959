/* Stand-in for the debug server's source of events carrying an object. */
package com.ti.debug.engine.events.types;

public interface IObjectEventSource<T> {
    void addIObjectEventListener(IObjectEventListener<T> listener);

    void removeIObjectEventListener(IObjectEventListener<T> listener);
}
