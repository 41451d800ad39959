/* Stand-in for the debug server's progress task of a long operation. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.ISimpleEventSource;

public interface IProgressTask {
    String getName();

    String getTaskName();

    boolean canCancel();

    /** @return true when the task reports a percentage */
    boolean hasProgressCompleted();

    /** Asks the task to stop; it then completes with the error "User Canceled". */
    void cancel();

    int getPercentDone();

    String getSubActivity();

    /** @return "" when the task succeeded, else the error */
    String getError();

    /** Raised when the percentage or sub activity changes. */
    ISimpleEventSource onChanged();

    /** Raised once when the task ends. */
    ISimpleEventSource onCompleted();
}
