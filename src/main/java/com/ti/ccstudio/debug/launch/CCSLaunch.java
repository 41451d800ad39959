package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.ui.internal.CCSVMContext;
import com.ti.debug.engine.IApplication;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * A launch of the debugger. In debug mode it holds the session's ApplicationService and shows the
 * session's cores and groups as its children; in run mode it holds the application that runs the
 * program. Terminating it ends either.
 */
public class CCSLaunch extends Launch {
	private volatile ApplicationService fService;
	private volatile IApplication fRunApplication;
	private volatile boolean fTerminated;

	public CCSLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator) {
		super(configuration, mode, locator);
	}

	/** The newest launch of the debugger that has not terminated, or null. */
	public static CCSLaunch getActiveCCSLaunch() {
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		for (int i = launches.length - 1; i >= 0; i--)
			if (launches[i] instanceof CCSLaunch && !launches[i].isTerminated())
				return (CCSLaunch) launches[i];
		return null;
	}

	/** The location of the *.ccxml file the launch configures, or null. */
	public String getTargetConfigFile() {
		try {
			return getLaunchConfiguration().getAttribute(CCSLaunchConfigWorkingCopy.ATTR_TARGET_CONFIG_FILE, (String) null);
		} catch (CoreException e) {
			return null;
		}
	}

	public ApplicationService getApplicationService() {
		return fService;
	}

	void setApplicationService(ApplicationService service) {
		fService = service;
	}

	void setRunApplication(IApplication application) {
		fRunApplication = application;
	}

	/** The session's root context, or null in run mode. */
	public ApplicationDMContext getApplicationDMContext() {
		ApplicationService s = fService;
		return s == null ? null : s.getApplicationDMContext();
	}

	/** The Debug view elements: the cores in no group, then the groups. */
	@Override
	public Object[] getChildren() {
		ApplicationDMContext app = getApplicationDMContext();
		return app == null || fTerminated ? new Object[0] : CCSVMContext.getElements(app);
	}

	@Override
	public boolean hasChildren() {
		return getChildren().length > 0;
	}

	@Override
	public boolean canTerminate() {
		return !fTerminated;
	}

	@Override
	public boolean isTerminated() {
		return fTerminated;
	}

	@Override
	public void terminate() {
		synchronized (this) {
			if (fTerminated)
				return;
			fTerminated = true;
		}
		if (fService != null)
			fService.shutdown();
		IApplication app = fRunApplication;
		if (app != null && app.isConfigured())
			app.deConfigure(() -> { });
		fireTerminate();
	}

	/** Tells the Debug view that the children or their state changed. */
	public void refresh() {
		if (!fTerminated)
			fireChanged();
	}
}
