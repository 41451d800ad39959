/* Stand-in for the debug server's request listener: called with "" on success or with an error text. */
package com.ti.debug.engine.events.types;

public interface IStringEventListener {
    void onEvent(String error);
}
