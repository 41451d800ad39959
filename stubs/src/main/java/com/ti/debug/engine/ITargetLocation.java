/* Stand-in for the debug server's target address (page and address). */
package com.ti.debug.engine;

public interface ITargetLocation {
    int getPage();

    long getAddress();
}
