package com.ti.ccstudio.debug;

import com.ti.debug.engine.dialogs.IBaseDialog;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The debugger core: logging, tracing and the link to the user interface. It lives in the plug-in's
 * bundle and needs no activator of its own.
 */
public class CCSDebugPlugin {
	public static final String PLUGIN_ID = "com.ti.ccstudio.debug.ui"; //$NON-NLS-1$

	/** True when the platform runs in debug mode with the option PLUGIN_ID/debug on. */
	public static final boolean DEBUG = isOptionOn("/debug"); //$NON-NLS-1$

	private static final CCSDebugPlugin INSTANCE = new CCSDebugPlugin();

	private volatile IDebugUIDelegate fDebugUIDelegate;

	public static CCSDebugPlugin getDefault() {
		return INSTANCE;
	}

	public IDebugUIDelegate getDebugUIDelegate() {
		return fDebugUIDelegate;
	}

	public void setDebugUIDelegate(IDebugUIDelegate delegate) {
		fDebugUIDelegate = delegate;
	}

	/** Hands a server dialog to the user interface, unless another client already shows it. */
	public static void showDialog(IBaseDialog dialog) {
		IDebugUIDelegate ui = INSTANCE.fDebugUIDelegate;
		if (ui != null && dialog.setDisplayed())
			ui.showDialog(dialog);
	}

	public static BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(CCSDebugPlugin.class).getBundleContext();
	}

	private static ILog getLog() {
		return ILog.of(CCSDebugPlugin.class);
	}

	public static void log(IStatus status) {
		getLog().log(status);
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage() == null ? e.toString() : e.getMessage(), e));
	}

	public static void log(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	public static void logInfo(String message) {
		log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	/** Prints the message when tracing is on for the given {@link IDebugFilter}. */
	public static void debug(String message, String filter) {
		if (DEBUG && isOptionOn("/debug/" + filter)) //$NON-NLS-1$
			System.out.println("[" + filter + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Completes the request monitor with an error status made of the code and the exception. */
	public static void failRequest(RequestMonitor rm, int code, Throwable e) {
		rm.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, code, String.valueOf(e.getMessage()), e));
		rm.done();
	}

	private static boolean isOptionOn(String option) {
		return Platform.inDebugMode() && "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + option)); //$NON-NLS-1$
	}
}
