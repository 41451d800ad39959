package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;

/** Dispatched by the ApplicationService once the application is configured. */
public class AppStartedEvent extends AbstractDMEvent<ApplicationDMContext> {
	public AppStartedEvent(ApplicationDMContext context) {
		super(context);
	}
}
