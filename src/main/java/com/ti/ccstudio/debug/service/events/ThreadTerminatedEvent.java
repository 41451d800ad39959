package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** Dispatched by the ApplicationService for each core when the application ends. */
public class ThreadTerminatedEvent extends AbstractDMEvent<ThreadDMContext> {
	public ThreadTerminatedEvent(ThreadDMContext context) {
		super(context);
	}
}
