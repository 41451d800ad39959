/*
 * Root of a session's context tree: it holds the launch and the cores and groups the session adds.
 * getName prefers the launch configuration's name and falls back to the session id when there is
 * no launch.
 */
package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.launch.CCSLaunch;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** The root context of a debug session: the configured application with its cores and groups. */
public class ApplicationDMContext extends AbstractDMContext implements IVurtualDMContainer {
	public final CCSLaunch launch;
	/**
	 * Copy-on-write lists, so readers iterate a snapshot even while cores or groups are being
	 * added or cleared.
	 */
	private final List<ThreadDMContext> fThreads = new CopyOnWriteArrayList<ThreadDMContext>();
	private final List<ContainerXDMContext> fGroups = new CopyOnWriteArrayList<ContainerXDMContext>();

	public ApplicationDMContext(String sessionId, CCSLaunch launch) {
		super(sessionId);
		this.launch = launch;
	}

	public CCSLaunch getLaunch() {
		return launch;
	}

	@Override
	public String getName() {
		return launch == null ? getSessionId() : launch.getLaunchConfiguration().getName();
	}

	public void addThread(ThreadDMContext thread) {
		fThreads.add(thread);
	}

	public void addGroup(ContainerXDMContext group) {
		fGroups.add(group);
	}

	public void clear() {
		fThreads.clear();
		fGroups.clear();
	}

	/** All cores, in the order of the target configuration. */
	public ThreadDMContext[] getThreads() {
		return fThreads.toArray(new ThreadDMContext[0]);
	}

	public ContainerXDMContext[] getGroups() {
		return fGroups.toArray(new ContainerXDMContext[0]);
	}

	/** The cores in no group. */
	@Override
	public ThreadDMContext[] getVisibleThreads() {
		// A core that has a group is shown under that group, so only ungrouped cores are listed
		// here.
		List<ThreadDMContext> list = new ArrayList<ThreadDMContext>();
		for (ThreadDMContext t : fThreads)
			if (t.getGroup() == null)
				list.add(t);
		return list.toArray(new ThreadDMContext[list.size()]);
	}

	public ContainerDMContext createContainerDMContext(ThreadDMContext[] threads) {
		return new ContainerDMContext(this, threads);
	}

	/** The threads plus the cores of the groups and applications among the selected contexts. */
	public ContainerDMContext createContainerDMContext(ThreadDMContext[] threads, IDMContext[] selection) {
		// A LinkedHashSet drops cores named twice and keeps the order of first appearance: threads
		// [A] and a selected group with [B, A] give [A, B].
		Set<ThreadDMContext> all = new LinkedHashSet<ThreadDMContext>(List.of(threads));
		if (selection != null)
			for (IDMContext c : selection)
				if (c instanceof IVurtualDMContainer && DMContexts.getAncestorOfType(c, ApplicationDMContext.class) == this)
					all.addAll(List.of(c == this ? getThreads() : ((IVurtualDMContainer) c).getVisibleThreads()));
		return new ContainerDMContext(this, all.toArray(new ThreadDMContext[all.size()]));
	}
}
