package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ProgressTaskDMContext;

/** A long server task has started. */
public class ProgrssTaskStartedEvent extends AbstractDMEvent<ProgressTaskDMContext> {
	public ProgrssTaskStartedEvent(ProgressTaskDMContext context) {
		super(context);
	}
}
