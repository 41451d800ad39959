package com.ti.ccstudio.debug.ui.commands;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

/**
 * Keeps the live debug command handlers and refreshes their UI elements when the debug context
 * changes or one of them has run.
 */
public class RefreshListener implements IDebugContextListener {

	private static final String FLASH_PROPERTY = "com.ti.ccstudio.debug.ui.flash.canFlash"; //$NON-NLS-1$
	private static RefreshListener fInstance;

	/** A copy-on-write set, so jobs can iterate it while handlers come and go. */
	final Set<AbstractDebugHandler> fHandlers = new CopyOnWriteArraySet<AbstractDebugHandler>();

	private RefreshListener() {
		DebugUITools.getDebugContextManager().addDebugContextListener(this);
	}

	public static synchronized RefreshListener instance() {
		if (fInstance == null)
			fInstance = new RefreshListener();
		return fInstance;
	}

	void addComandHandler(AbstractDebugHandler handler) {
		fHandlers.add(handler);
	}

	void removeCommandHandler(AbstractDebugHandler handler) {
		fHandlers.remove(handler);
	}

	/** Refreshes every handler but the one that has just run, which refreshes itself. */
	void doUpdate(AbstractDebugHandler source) {
		for (AbstractDebugHandler handler : fHandlers) {
			if (handler != source)
				handler.updateUIElement();
		}
	}

	/** Also has the Flash command's enablement (a launch started or ended) evaluated again. */
	@Override
	public void debugContextChanged(DebugContextEvent event) {
		doUpdate(null);
		PlatformUI.getWorkbench().getService(IEvaluationService.class).requestEvaluation(FLASH_PROPERTY);
	}
}
