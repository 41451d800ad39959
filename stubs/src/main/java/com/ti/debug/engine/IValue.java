/* Stand-in for the debug server's value of an evaluated expression. */
package com.ti.debug.engine;

public interface IValue {
    IDspValue getDspValue();
}
