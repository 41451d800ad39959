package com.ti.ccstudio.debug.internal.ui.breakpoint;

/**
 * Thrown when a value entered for a new breakpoint cannot be applied.
 */
public class NewBpMenuException extends Exception {
    private static final long serialVersionUID = 1L;

    private final boolean fWarning;

    public NewBpMenuException(String message, boolean warning) {
        super(message);
        fWarning = warning;
    }

    /** @return true if the problem is a warning rather than an error */
    public boolean isWarning() {
        return fWarning;
    }
}
