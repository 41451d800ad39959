/*
 * Hands out one shared factory that asks the debug engine's single instance for a new application
 * on each call.
 */
package com.ti.ccstudio.debug.server;

import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.cce.CCEDebugEngine;

/** Gives the debug server's applications. */
public class DebugEngineFactory {
	private static final DebugEngineFactory INSTANCE = new DebugEngineFactory();

	public static DebugEngineFactory getInstance() {
		return INSTANCE;
	}

	public IApplication createApplication() {
		return CCEDebugEngine.instance().createApplication();
	}
}
