package com.ti.ccstudio.debug.ui.internal;

import com.ti.ccstudio.debug.CCSDsfSessions;

import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Connects its listener to every debug session of the debugger: those that exist at init() and
 * those that start later; disconnects it when a session ends and at shutdown().
 */
public class CCSSessionListener implements DsfSession.SessionStartedListener, DsfSession.SessionEndedListener {
	private final ICCSDsfSessionListener fListener;

	public CCSSessionListener(ICCSDsfSessionListener listener) {
		fListener = listener;
	}

	public void init() {
		DsfSession.addSessionStartedListener(this);
		DsfSession.addSessionEndedListener(this);
		for (DsfSession s : CCSDsfSessions.instance().getSessions())
			fListener.connectToSession(s);
	}

	public void shutdown() {
		DsfSession.removeSessionStartedListener(this);
		DsfSession.removeSessionEndedListener(this);
		for (DsfSession s : CCSDsfSessions.instance().getSessions())
			fListener.disconnectFromSession(s);
	}

	@Override
	public void sessionStarted(DsfSession session) {
		if (CCSDsfSessions.isCCSSession(session))
			fListener.connectToSession(session);
	}

	@Override
	public void sessionEnded(DsfSession session) {
		if (CCSDsfSessions.isCCSSession(session))
			fListener.disconnectFromSession(session);
	}
}
