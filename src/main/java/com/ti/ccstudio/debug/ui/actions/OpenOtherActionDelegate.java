/*
 * Window action delegate that opens the workbench Show View dialog and then shows and activates
 * each view the user picked. init stores the window, and both run and selectionChanged read that
 * field, so init must come first. The dialog is built from the window's application, window, model
 * service, part service and context services. run logs any exception rather than passing it on.
 */
package com.ti.ccstudio.debug.ui.actions;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.dialogs.ShowViewDialog;

/**
 * Workbench window action delegate tied to the Show View Other help context.
 */
public class OpenOtherActionDelegate implements IWorkbenchWindowActionDelegate {
	/**
	 * Set only in init; selectionChanged dereferences it without a check.
	 */
	IWorkbenchWindow window;

	/*
	 * @see
	 * org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		// Do nothing
	}

	/*
	 * @see
	 * org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui
	 * .IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow wbw) {
		window = wbw;
	}

	/*
	 * @see
	 * org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		{
			try {
				openOther(window);
			} catch(Exception e) {
				// A PartInitException from one view ends the loop, so views after it in the
				// selection are not opened.
				CCSDebugUIPlugin.log(e);
			}
		}
	}

	/**
	 * Opens the workbench's Show View dialog on the given window and opens each chosen view.
	 * 
	 * @param wbw
	 *            workbench window
	 */
	private static final void openOther(IWorkbenchWindow wbw) throws PartInitException {
		IWorkbenchPage page = wbw.getActivePage();

		// No active page means no dialog is shown.
		if (page == null) {
			return;
		}
		ShowViewDialog dialog = new ShowViewDialog(wbw.getShell(), wbw.getService(MApplication.class),
				wbw.getService(MWindow.class), wbw.getService(EModelService.class),
				wbw.getService(EPartService.class), wbw.getService(IEclipseContext.class));
		// Only OK opens views; a cancel opens none.
		if (dialog.open() == Window.OK) {
			for (MPartDescriptor view : dialog.getSelection()) {
				openView(view.getElementId(), null, wbw);
			}
		}
	}

	private final static void openView(String viewId, String info,
			IWorkbenchWindow wbw) throws PartInitException {
		IWorkbenchPage page = wbw.getActivePage();

		// The page is read again for each view, and a null page skips that view.
		if (page == null) {
			return;
		}
		// info is passed as showView's secondary id; openOther passes null, so no secondary id is
		// used.
		page.showView(viewId, info, IWorkbenchPage.VIEW_ACTIVATE);
	}

	/*
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface
	 * .action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// The help context is set again on every selection change.
		window.getWorkbench()
				.getHelpSystem()
				.setHelp(action,
						"org.eclipse.ui.show_view_other_action_context");
	}
}
