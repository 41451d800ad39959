package com.ti.ccstudio.debug.service.contexts;

import com.ti.debug.engine.IProgressTask;

/** A long task of the server, such as a program load, shown in the Progress view. */
public class ProgressTaskDMContext extends AbstractDMContext {
	public final String name;
	public final String taskName;
	public final boolean canCancel;
	/** True when the task reports a percentage. */
	public final boolean hasProgressCompleted;
	private final IProgressTask fTask;

	public ProgressTaskDMContext(ApplicationDMContext app, IProgressTask task) {
		super(app.getSessionId(), app);
		fTask = task;
		name = task.getName();
		taskName = task.getTaskName();
		canCancel = task.canCancel();
		hasProgressCompleted = task.hasProgressCompleted();
	}

	/** Asks the server to stop the task; it then completes. */
	public void cancel() {
		fTask.cancel();
	}
}
