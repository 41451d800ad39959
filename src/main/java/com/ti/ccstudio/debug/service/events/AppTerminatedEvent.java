package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;

/** Dispatched by the ApplicationService when the application ends. */
public class AppTerminatedEvent extends AbstractDMEvent<ApplicationDMContext> {
	public AppTerminatedEvent(ApplicationDMContext context) {
		super(context);
	}
}
