/*
 * Carries one progress update of a server task: the percentage and the current sub activity text,
 * both fixed when the event is made.
 */
package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ProgressTaskDMContext;

/** A long server task reports a new percentage or sub activity. */
public class ProgrssTaskChangedEvent extends AbstractDMEvent<ProgressTaskDMContext> {
	private final int fPercentDone;
	private final String fSubActivity;

	public ProgrssTaskChangedEvent(ProgressTaskDMContext context, int percentDone, String subActivity) {
		super(context);
		fPercentDone = percentDone;
		// A null sub activity is stored as empty, so getSubActivity never returns null.
		fSubActivity = subActivity == null ? "" : subActivity; //$NON-NLS-1$
	}

	public int getPercentDone() {
		return fPercentDone;
	}

	public String getSubActivity() {
		return fSubActivity;
	}
}
