package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ProgressTaskDMContext;

/** A long server task has ended; the error is empty on success. */
public class ProgrssTaskCompletedEvent extends AbstractDMEvent<ProgressTaskDMContext> {
	private final String fError;

	public ProgrssTaskCompletedEvent(ProgressTaskDMContext context, String error) {
		super(context);
		fError = error;
	}

	public String getError() {
		return fError;
	}
}
