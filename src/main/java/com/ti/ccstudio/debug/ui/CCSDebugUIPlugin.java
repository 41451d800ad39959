/*
 * Starts and stops the debugger's user interface. start sets the shared instance and registers it
 * as the core's UI delegate and as a session listener. It then gives each CCS session already
 * running a restart handler and starts the progress, memory view and Debug view helpers. stop
 * disposes the memory view manager, shuts down the progress manager, removes the listeners and
 * clears the delegate and the instance. As delegate it shows errors and dialogs for the core, and
 * its static helpers give images and logging.
 */
package com.ti.ccstudio.debug.ui;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.CCSDsfSessions;
import com.ti.ccstudio.debug.IDebugUIDelegate;
import com.ti.ccstudio.debug.internal.ui.ProgressManager;
import com.ti.ccstudio.debug.ui.commands.CCSRestartHandler;
import com.ti.ccstudio.debug.ui.console.DSDialogManager;
import com.ti.ccstudio.debug.ui.memoryView.MemoryViewManager;
import com.ti.debug.engine.dialogs.IBaseDialog;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. It links the debugger core to the user interface, gives each debug
 * session its restart handler, and runs the progress manager, the memory view manager and the
 * Debug view opener.
 */
public class CCSDebugUIPlugin extends AbstractUIPlugin
		implements IDebugUIDelegate, DsfSession.SessionStartedListener, DsfSession.SessionEndedListener {
	public static final String PLUGIN_ID = CCSDebugPlugin.PLUGIN_ID;

	/**
	 * Set in start and cleared in stop, so getDefault and the log methods work only while the
	 * bundle is active.
	 */
	private static CCSDebugUIPlugin plugin;
	private ProgressManager fProgressManager;

	public static CCSDebugUIPlugin getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		CCSDebugPlugin.getDefault().setDebugUIDelegate(this);
		DsfSession.addSessionStartedListener(this);
		DsfSession.addSessionEndedListener(this);
		// The loop covers sessions started before this bundle; the listeners added above cover
		// later ones.
		for (DsfSession s : CCSDsfSessions.instance().getSessions())
			sessionStarted(s);
		fProgressManager = new ProgressManager();
		fProgressManager.init();
		MemoryViewManager.INSTANCE.initialize();
		DebugViewOpener.INSTANCE.start();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		MemoryViewManager.INSTANCE.dispose();
		fProgressManager.shutdown();
		DsfSession.removeSessionStartedListener(this);
		DsfSession.removeSessionEndedListener(this);
		CCSDebugPlugin.getDefault().setDebugUIDelegate(null);
		plugin = null;
		super.stop(context);
	}

	/** Registers the session's restart handler as the IRestartHandler of its Debug view elements. */
	@Override
	public void sessionStarted(DsfSession session) {
		// Non-CCS sessions get no handler, and sessionEnded then finds none to remove.
		if (CCSDsfSessions.isCCSSession(session))
			session.registerModelAdapter(IRestartHandler.class, new CCSRestartHandler(session));
	}

	@Override
	public void sessionEnded(DsfSession session) {
		// Only a handler this plug-in registered is removed and disposed; a session without one,
		// or with another kind, is left as it is.
		Object handler = session.getModelAdapter(IRestartHandler.class);
		if (handler instanceof CCSRestartHandler) {
			session.unregisterModelAdapter(IRestartHandler.class);
			((CCSRestartHandler) handler).dispose();
		}
	}

	@Override
	public void openError(final String title, final String message) {
		// asyncExec lets the core call this from any thread; the method returns before the dialog
		// is shown or closed.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> MessageDialog.openError(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), title, message));
	}

	@Override
	public void showDialog(IBaseDialog dialog) {
		new DSDialogManager(dialog).display();
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/** An image of the plug-in, by its path in the bundle (e.g. "icons/x.png"). */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/** An image of the plug-in's registry, by its key (e.g. "LOAD_E_PROGRAM"). */
	public ImageDescriptor getImageDesc(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		String[][] images = { { "PROGRAM", "load_program" }, { "SYMBOL", "load_symbols" }, { "ADD", "add_symbols" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (String[] i : images) {
			ImageDescriptor d = getImageDescriptor("icons/commands/" + i[1] + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
			// Builds the enabled and disabled keys. For {PROGRAM, load_program} the template is
			// LOAD_%s_PROGRAM, giving LOAD_E_PROGRAM for icons/commands/load_program.png and
			// LOAD_D_PROGRAM for a grayed copy. ADD uses ADD_%s_SYMBOL, giving ADD_E_SYMBOL and
			// ADD_D_SYMBOL.
			String key = i[0].equals("ADD") ? "ADD_%s_SYMBOL" : "LOAD_%s_" + i[0]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			registry.put(String.format(key, "E"), d); //$NON-NLS-1$
			registry.put(String.format(key, "D"), ImageDescriptor.createWithFlags(d, SWT.IMAGE_GRAY)); //$NON-NLS-1$
		}
	}

	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static void log(Throwable e) {
		// String.valueOf turns a null exception message into the text null, so the status always
		// has a message.
		log(String.valueOf(e.getMessage()), e);
	}

	public static void log(String message, Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
	}
}
