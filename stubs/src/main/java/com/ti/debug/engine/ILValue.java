/* Stand-in for the debug server's evaluated expression with its location. */
package com.ti.debug.engine;

public interface ILValue {
    IValue getValue();

    /** @return where a symbol lives, or null for an expression that is not a symbol */
    ITargetLocation getLocation();
}
