/*
 * Groups some of an application's cores. Membership is not stored here: each core points to its
 * group, and getVisibleThreads collects the matching cores. The autoload and sync flags are
 * volatile so any thread can set and read them.
 */
package com.ti.ccstudio.debug.service.contexts;

import java.util.ArrayList;
import java.util.List;

/** A group of cores made by the user. In sync mode a restart of one of its cores restarts them all. */
public class ContainerXDMContext extends AbstractDMContext implements IVurtualDMContainer {
	private final ApplicationDMContext fApp;
	private final String fName;
	private volatile boolean fAutoload;
	private volatile boolean fSyncMode;

	public ContainerXDMContext(ApplicationDMContext app, String name) {
		super(app.getSessionId(), app);
		fApp = app;
		fName = name;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public ThreadDMContext[] getVisibleThreads() {
		List<ThreadDMContext> list = new ArrayList<ThreadDMContext>();
		// Compares by identity, so two groups with equal names stay separate. The order follows
		// fApp.getThreads(), and the array is empty when no core points here.
		for (ThreadDMContext t : fApp.getThreads())
			if (t.getGroup() == this)
				list.add(t);
		return list.toArray(new ThreadDMContext[list.size()]);
	}

	public boolean isAutoload() {
		return fAutoload;
	}

	public void setAutoload(boolean autoload) {
		fAutoload = autoload;
	}

	public boolean isSyncMode() {
		return fSyncMode;
	}

	public void enableSyncMode(boolean enable) {
		fSyncMode = enable;
		if (fApp.launch != null)
			fApp.launch.refresh();
	}
}
