/* Stand-in for CDT's DsfSession: a debug session's id, executor, service-event listeners and model adapters. */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.core.runtime.ILog;
import org.osgi.framework.Filter;

public class DsfSession {

	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}

	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static final AtomicInteger fgSessionIdCounter = new AtomicInteger();
	private static final Map<String, DsfSession> fgActiveSessions = new ConcurrentHashMap<>();
	private static final List<SessionStartedListener> fgStartedListeners = new CopyOnWriteArrayList<>();
	private static final List<SessionEndedListener> fgEndedListeners = new CopyOnWriteArrayList<>();

	private final String fId;
	private final String fOwnerId;
	private final DsfExecutor fExecutor;
	private final Map<Object, Filter> fListeners = new LinkedHashMap<>();
	private final Map<Class<?>, Object> fAdapters = new ConcurrentHashMap<>();
	private volatile boolean fActive = true;

	private DsfSession(DsfExecutor executor, String ownerId, String id) {
		fExecutor = executor;
		fOwnerId = ownerId;
		fId = id;
	}

	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session = new DsfSession(executor, ownerId, Integer.toString(fgSessionIdCounter.getAndIncrement()));
		fgActiveSessions.put(session.getId(), session);
		for (SessionStartedListener l : fgStartedListeners)
			l.sessionStarted(session);
		return session;
	}

	public static void endSession(DsfSession session) {
		if (fgActiveSessions.remove(session.getId()) == null)
			return;
		session.fActive = false;
		for (SessionEndedListener l : fgEndedListeners)
			l.sessionEnded(session);
		synchronized (session.fListeners) {
			session.fListeners.clear();
		}
		session.fAdapters.clear();
	}

	public static DsfSession getSession(String sessionId) {
		return sessionId == null ? null : fgActiveSessions.get(sessionId);
	}

	public static DsfSession[] getActiveSessions() {
		return fgActiveSessions.values().toArray(new DsfSession[0]);
	}

	public static boolean isSessionActive(String sessionId) {
		return getSession(sessionId) != null;
	}

	public static void addSessionStartedListener(SessionStartedListener listener) {
		fgStartedListeners.add(listener);
	}

	public static void removeSessionStartedListener(SessionStartedListener listener) {
		fgStartedListeners.remove(listener);
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.remove(listener);
	}

	public String getId() {
		return fId;
	}

	public String getOwnerId() {
		return fOwnerId;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	public boolean isActive() {
		return fActive;
	}

	/** Registers the listener's {@link DsfServiceEventHandler} methods; a null filter accepts events of every service. */
	public void addServiceEventListener(Object listener, Filter filter) {
		synchronized (fListeners) {
			fListeners.put(listener, filter);
		}
	}

	public void removeServiceEventListener(Object listener) {
		synchronized (fListeners) {
			fListeners.remove(listener);
		}
	}

	/**
	 * On the executor, calls each public {@link DsfServiceEventHandler} method of the listeners whose filter
	 * matches the sending service's properties and whose one parameter accepts the event.
	 */
	public void dispatchEvent(final Object event, final Dictionary<String, ?> serviceProperties) {
		fExecutor.execute(() -> {
			Map<Object, Filter> listeners;
			synchronized (fListeners) {
				listeners = new LinkedHashMap<>(fListeners);
			}
			for (Map.Entry<Object, Filter> e : listeners.entrySet()) {
				Filter filter = e.getValue();
				if (filter != null && (serviceProperties == null || !filter.match(serviceProperties)))
					continue;
				for (Method m : e.getKey().getClass().getMethods()) {
					if (m.isAnnotationPresent(DsfServiceEventHandler.class) && m.getParameterCount() == 1
							&& m.getParameterTypes()[0].isInstance(event)) {
						try {
							m.invoke(e.getKey(), event);
						} catch (IllegalAccessException | InvocationTargetException x) {
							ILog.of(DsfSession.class).error("Event handler " + m + " failed",
									x instanceof InvocationTargetException ite ? ite.getCause() : x);
						}
					}
				}
			}
		});
	}

	public void registerModelAdapter(Class<?> adapterType, Object adapter) {
		fAdapters.put(adapterType, adapter);
	}

	public void unregisterModelAdapter(Class<?> adapterType) {
		fAdapters.remove(adapterType);
	}

	public Object getModelAdapter(Class<?> adapterType) {
		return fAdapters.get(adapterType);
	}

	@Override
	public String toString() {
		return "DSF Session " + fId + " (" + fOwnerId + ")";
	}
}
