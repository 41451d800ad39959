package com.ti.ccstudio.debug.ui.internal;

import org.eclipse.cdt.dsf.service.DsfSession;

/** Told by a {@link CCSSessionListener} about each debug session that exists, starts or ends. */
public interface ICCSDsfSessionListener {
	void connectToSession(DsfSession session);

	void disconnectFromSession(DsfSession session);
}
