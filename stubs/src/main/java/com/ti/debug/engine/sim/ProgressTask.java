/* Part of the debug server stand-in: the progress of a long operation, updated by the thread doing it. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IProgressTask;
import com.ti.debug.engine.events.types.ISimpleEventSource;

public class ProgressTask implements IProgressTask {
    static final String CANCELED = "User Canceled";

    private final String fName, fTaskName;
    private final boolean fCanCancel, fHasProgress;
    private final EventSource<Object> fChanged = new EventSource<>(), fCompleted = new EventSource<>();
    private volatile int fPercent;
    private volatile String fSubActivity = "", fError = "";
    private volatile boolean fCanceled;

    ProgressTask(String name, String taskName, boolean canCancel, boolean hasProgress) {
        fName = name;
        fTaskName = taskName;
        fCanCancel = canCancel;
        fHasProgress = hasProgress;
    }

    void update(int percent, String subActivity) {
        fPercent = percent;
        fSubActivity = subActivity;
        fChanged.fire(null);
    }

    void complete(String error) {
        fError = error == null ? "" : error;
        fCompleted.fire(null);
    }

    boolean isCanceled() {
        return fCanceled;
    }

    @Override
    public String getName() {
        return fName;
    }

    @Override
    public String getTaskName() {
        return fTaskName;
    }

    @Override
    public boolean canCancel() {
        return fCanCancel;
    }

    @Override
    public boolean hasProgressCompleted() {
        return fHasProgress;
    }

    @Override
    public void cancel() {
        fCanceled = true;
    }

    @Override
    public int getPercentDone() {
        return fPercent;
    }

    @Override
    public String getSubActivity() {
        return fSubActivity;
    }

    @Override
    public String getError() {
        return fError;
    }

    @Override
    public ISimpleEventSource onChanged() {
        return fChanged;
    }

    @Override
    public ISimpleEventSource onCompleted() {
        return fCompleted;
    }
}
