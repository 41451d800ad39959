/*
 * Filters the platform's active DSF sessions down to those owned by this debugger's plug-in ID,
 * and returns them through a shared singleton as an array ordered by session ID.
 */
package com.ti.ccstudio.debug;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.service.DsfSession;

/** Lists the active DSF sessions that the debugger started, one per debug launch. */
public class CCSDsfSessions {
	private static final CCSDsfSessions INSTANCE = new CCSDsfSessions();

	public static CCSDsfSessions instance() {
		return INSTANCE;
	}

	public static boolean isCCSSession(DsfSession session) {
		return CCSDebugPlugin.PLUGIN_ID.equals(session.getOwnerId());
	}

	public DsfSession[] getSessions() {
		List<DsfSession> sessions = new ArrayList<DsfSession>();
		for (DsfSession s : DsfSession.getActiveSessions()) {
			if (isCCSSession(s))
				sessions.add(s);
		}
		// IDs are compared as integers, so session 10 sorts after session 9, not before it as a
		// string comparison would place it.
		sessions.sort((a, b) -> Integer.compare(Integer.parseInt(a.getId()), Integer.parseInt(b.getId())));
		return sessions.toArray(new DsfSession[sessions.size()]);
	}
}
