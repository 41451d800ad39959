/*
 * Base of the session's data model contexts: it holds the session id and parent contexts and
 * resolves adapters.
 */
package com.ti.ccstudio.debug.service.contexts;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.Platform;

/** A context of one session with its parents; adapts through the session's model adapters first. */
public abstract class AbstractDMContext implements IDMContext {
	private final String fSessionId;
	private final IDMContext[] fParents;

	protected AbstractDMContext(String sessionId, IDMContext... parents) {
		fSessionId = sessionId;
		fParents = parents;
	}

	@Override
	public String getSessionId() {
		return fSessionId;
	}

	@Override
	public IDMContext[] getParents() {
		// Returns a copy, so callers cannot change the parents.
		return fParents.clone();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		DsfSession session = DsfSession.getSession(fSessionId);
		Object a = session == null ? null : session.getModelAdapter(adapter);
		// The session's model adapter wins when it has the asked type; once the session has ended,
		// getSession gives null and only the platform's adapter manager is asked.
		return adapter.isInstance(a) ? adapter.cast(a) : Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
