/* Stand-in for the debug server's factory of target locations. */
package com.ti.debug.engine;

public interface ILocationFactory {
    /** @return the address on the program page */
    ITargetLocation program(long address);
}
