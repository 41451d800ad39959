package com.ti.ccstudio.debug.ui.memoryView.actions;

import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRendering;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the memory view actions that work on the active rendering of the Memory view.
 */
public abstract class AbstractMemoryViewAction extends Action implements IActionEnablementListener {

	protected AbstractMemoryViewAction(String text, String description, int style) {
		super(text, style);
		setDescription(description);
	}

	public abstract void doExecute();

	@Override
	public void run() {
		doExecute();
	}

	/**
	 * The debugger's rendering that was last created, focused or asked for its context menu in the
	 * Memory view; null when that is another rendering or there is none.
	 */
	protected MemoryRendering getActiveRendering() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		Object view = page == null ? null : page.findView(IDebugUIConstants.ID_MEMORY_VIEW);
		if (!(view instanceof IMemoryRenderingSite))
			return null;
		IMemoryRendering rendering = ((IMemoryRenderingSite) view).getSynchronizationService().getSynchronizationProvider();
		return rendering instanceof MemoryRendering ? (MemoryRendering) rendering : null;
	}
}
