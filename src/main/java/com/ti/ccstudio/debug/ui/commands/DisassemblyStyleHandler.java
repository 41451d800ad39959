/*
 * Lets the user edit the disassembly style of one core: the dialog opens for the first selected
 * core, and the active part is refreshed only when OK closes it.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.dialogs.DisassemblyStyleDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens DisassemblyStyleDialog for the first selected core and refreshes the view on OK.
 */
public class DisassemblyStyleHandler extends AbstractDisassemblyHandler {

	@Override
	protected void doExecute(final ThreadDMContext[] threadDmcs, ExecutionEvent event)
			throws ExecutionException {
		// With no core selected there is nothing to style, so no dialog opens.
		if (threadDmcs.length == 0)
			return;
		final IWorkbenchPart part = HandlerUtil.getActivePart(event);
		syncExec(() -> {
			// Only the first core is used, however many cores are selected.
			if (new DisassemblyStyleDialog(part.getSite().getShell(), threadDmcs[0]).open() == Window.OK)
				refreshView(part);
		});
	}
}
