/* Stand-in for the debug server's listener of an event carrying an object. */
package com.ti.debug.engine.events.types;

public interface IObjectEventListener<T> {
    void onEvent(T data);
}
