package com.ti.ccstudio.debug.service.events;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** A DSF service event about one context. */
public abstract class AbstractDMEvent<V extends IDMContext> {
	private final V fContext;

	protected AbstractDMEvent(V context) {
		fContext = context;
	}

	public V getDMContext() {
		return fContext;
	}
}
