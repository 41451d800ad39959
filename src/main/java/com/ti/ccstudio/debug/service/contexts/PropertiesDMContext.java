package com.ti.ccstudio.debug.service.contexts;

import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;

import org.eclipse.core.runtime.Platform;

/** The debug properties of one core: its manager, and the live properties the core works with. */
public class PropertiesDMContext extends AbstractDMContext {
	private final ThreadDMContext fThread;
	private IDebugProperties fProperties;

	public PropertiesDMContext(ThreadDMContext thread) {
		super(thread.getSessionId(), thread);
		fThread = thread;
	}

	/** The manager of the core's properties, as the server's task adapts to it. */
	public IDebugPropertiesManager getPropertiesManager() {
		return Platform.getAdapterManager().getAdapter(fThread.getTask(), IDebugPropertiesManager.class);
	}

	/** The core's live properties, made once by the manager for the core's path name. */
	public synchronized IDebugProperties getProperties() {
		if (fProperties == null)
			fProperties = getPropertiesManager().getDebugPropertiesWithAttribute(fThread.getDisplayName(),
					fThread.getCPUWrapper().getISA(), fThread.getCPUWrapper().getDeviceProperties());
		return fProperties;
	}
}
