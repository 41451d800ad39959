package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** Dispatched by the ApplicationService for each core once the application is configured. */
public class ThreadStartedEvent extends AbstractDMEvent<ThreadDMContext> {
	public ThreadStartedEvent(ThreadDMContext context) {
		super(context);
	}
}
