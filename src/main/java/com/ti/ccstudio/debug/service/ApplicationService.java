/*
 * Runs one debug session against the debug server. The constructor makes the application and its
 * root context, and initialize configures the application from a target configuration file and
 * creates a thread context per core. shutdown tears all of this down. Events go out through
 * dispatch on the DSF session, carrying the session id as a property. Listeners show the server's
 * dialogs, follow its long tasks, and refresh the launch when a core's state changes.
 */
package com.ti.ccstudio.debug.service;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.server.DebugEngineFactory;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.ProgressTaskDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.AppStartedEvent;
import com.ti.ccstudio.debug.service.events.AppTerminatedEvent;
import com.ti.ccstudio.debug.service.events.ProgrssTaskChangedEvent;
import com.ti.ccstudio.debug.service.events.ProgrssTaskCompletedEvent;
import com.ti.ccstudio.debug.service.events.ProgrssTaskStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadTerminatedEvent;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IProgressTask;
import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.osgi.framework.ServiceRegistration;

/**
 * The DSF service of a debug session: it configures the server's application from the target
 * configuration, keeps the session's contexts, and dispatches the session's events.
 */
public class ApplicationService {
	private final DsfSession fSession;
	private final ApplicationDMContext fAppDmc;
	private final IApplication fApp;
	/**
	 * Service properties holding the session id; the registration and every dispatched event carry
	 * them.
	 */
	private final Dictionary<String, Object> fProperties = new Hashtable<String, Object>();
	private ServiceRegistration<ApplicationService> fRegistration;

	private final IObjectEventListener<IBaseDialog> fDialogListener = CCSDebugPlugin::showDialog;

	private final IObjectEventListener<IProgressTask> fProgressListener = this::progressTaskStarted;
	private final ISimpleEventListener fStateListener = this::refreshLaunch;
	/**
	 * Set once initialize has created the cores, and volatile so that a shutdown on another thread
	 * sees it.
	 */
	private volatile boolean fStarted;

	public ApplicationService(DsfSession session, CCSLaunch launch) {
		fSession = session;
		fAppDmc = new ApplicationDMContext(session.getId(), launch);
		fApp = DebugEngineFactory.getInstance().createApplication();
		fProperties.put(IDsfService.PROP_SESSION_ID, session.getId());
	}

	public DsfSession getSession() {
		return fSession;
	}

	public IApplication getApplication() {
		return fApp;
	}

	public ApplicationDMContext getApplicationDMContext() {
		return fAppDmc;
	}

	public ThreadDMContext[] getThreadDMContexts() {
		return fAppDmc.getThreads();
	}

	/** Answers the session's cores. */
	public void getCpuBeingDebugged(DataRequestMonitor<ThreadDMContext[]> rm) {
		rm.setData(getThreadDMContexts());
		rm.done();
	}

	/**
	 * Registers the service and configures the application from the file; blocks until the server has
	 * answered, then dispatches the started events.
	 * @return null on success, else the server's error
	 */
	public String initialize(String ccxmlPath) {
		fRegistration = CCSDebugPlugin.getBundleContext().registerService(ApplicationService.class, this, fProperties);
		// The dialog and progress listeners go on before configure, so dialogs and tasks the
		// server raises while configuring are handled.
		fApp.onMessageDialog().addIObjectEventListener(fDialogListener);
		fApp.onProgressTaskStarted().addIObjectEventListener(fProgressListener);
		CompletableFuture<IApplication.InitializationException> answer = new CompletableFuture<>();
		fApp.configure(ccxmlPath, answer::complete);
		try {
			// Blocks the caller until the configure callback completes the future; a null
			// exception means success.
			IApplication.InitializationException e = answer.get();
			if (e != null)
				return e.getMessage();
		} catch (InterruptedException | ExecutionException e) {
			return e.toString();
		}
		IDspUser[] users = fApp.getDspUsers();
		for (int i = 0; i < users.length; i++) {
			// Each core's id is its index in the server's user list, e.g. "0" for the first, and
			// its CPU wrapper reads device properties from the same configuration file.
			fAppDmc.addThread(new ThreadDMContext(fAppDmc, Integer.toString(i), users[i],
					new CPUWrapper(ccxmlPath, users[i].getTask()), null));
			users[i].onStateChanged().addISimpleEventListener(fStateListener);
		}
		// Set before the started events, so a shutdown from this point on also dispatches the
		// application's terminated event.
		fStarted = true;
		dispatch(new AppStartedEvent(fAppDmc));
		for (ThreadDMContext t : fAppDmc.getThreads())
			dispatch(new ThreadStartedEvent(t));
		refreshLaunch();
		return null;
	}

	/** Dispatches the terminated events, then releases the application and ends the session. */
	public void shutdown() {
		for (ThreadDMContext t : fAppDmc.getThreads()) {
			// State listeners come off first, so no launch refresh runs for cores that are being
			// torn down.
			t.getUser().onStateChanged().removeISimpleEventListener(fStateListener);
			dispatch(new ThreadTerminatedEvent(t));
		}
		if (fStarted)
			dispatch(new AppTerminatedEvent(fAppDmc));
		fApp.onMessageDialog().removeIObjectEventListener(fDialogListener);
		fApp.onProgressTaskStarted().removeIObjectEventListener(fProgressListener);
		// The rest runs on the session's executor, and shutting that executor down comes last,
		// after endSession, because this task itself runs on it.
		fSession.getExecutor().execute(() -> {
			try {
				if (fRegistration != null)
					fRegistration.unregister();
			} catch (IllegalStateException e) {
				// the bundle has stopped (the IDE exits) and took its services with it
			}
			if (fApp.isConfigured())
				fApp.deConfigure(() -> { });
			fAppDmc.clear();
			DsfSession.endSession(fSession);
			fSession.getExecutor().shutdown();
		});
	}

	/** A new empty group of cores, shown in the Debug view. */
	public ContainerXDMContext newGroup(String name) {
		ContainerXDMContext group = new ContainerXDMContext(fAppDmc, name);
		fAppDmc.addGroup(group);
		refreshLaunch();
		return group;
	}

	/** "Group N" with the smallest N no group has. */
	public String generateUniqueGroupName() {
		// Tries 1, 2, ... until a name is free: with "Group 1" and "Group 3" taken, the answer is
		// "Group 2". The loop ends because there are finitely many groups.
		for (int n = 1;; n++) {
			String name = "Group " + n; //$NON-NLS-1$
			boolean used = false;
			for (ContainerXDMContext g : fAppDmc.getGroups())
				used |= g.getName().equals(name);
			if (!used)
				return name;
		}
	}

	public void moveToGroup(ContainerXDMContext group, Set<ThreadDMContext> threads) {
		for (ThreadDMContext t : threads)
			t.setGroup(group);
		refreshLaunch();
	}

	private void dispatch(Object event) {
		if (CCSDebugPlugin.DEBUG)
			CCSDebugPlugin.debug(event.getClass().getSimpleName(), IDebugFilter.SESSION);
		fSession.dispatchEvent(event, fProperties);
	}

	private void refreshLaunch() {
		if (fAppDmc.launch != null)
			fAppDmc.launch.refresh();
	}

	/** Follows a long task of the server, from the engine's callback at its start, until it completes. */
	private void progressTaskStarted(final IProgressTask task) {
		final ProgressTaskDMContext ctx = new ProgressTaskDMContext(fAppDmc, task);
		dispatch(new ProgrssTaskStartedEvent(ctx));
		final ISimpleEventListener changed = () -> dispatch(
				new ProgrssTaskChangedEvent(ctx, task.getPercentDone(), task.getSubActivity()));
		task.onChanged().addISimpleEventListener(changed);
		// An anonymous class is used rather than a lambda because the listener removes itself, and
		// inside a lambda this would be the service.
		task.onCompleted().addISimpleEventListener(new ISimpleEventListener() {
			@Override
			public void onEvent() {
				task.onChanged().removeISimpleEventListener(changed);
				task.onCompleted().removeISimpleEventListener(this);
				dispatch(new ProgrssTaskCompletedEvent(ctx, task.getError()));
			}
		});
	}
}
