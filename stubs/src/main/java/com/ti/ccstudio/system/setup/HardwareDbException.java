/* Stand-in for the target configuration database's exception: a file that can't be read or written. */
package com.ti.ccstudio.system.setup;

public class HardwareDbException extends Exception {
    private static final long serialVersionUID = 1L;

    public HardwareDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
