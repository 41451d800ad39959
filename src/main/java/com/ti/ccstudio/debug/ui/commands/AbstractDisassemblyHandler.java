package com.ti.ccstudio.debug.ui.commands;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblyPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base for the commands of the Disassembly view's context menu.
 */
@SuppressWarnings("restriction")
public abstract class AbstractDisassemblyHandler extends AbstractDebugHandler {

	/** Reads the view's instructions again from the target; call it on the UI thread. */
	protected void refreshView(IWorkbenchPart part) {
		if (part instanceof IDisassemblyPart)
			((IDisassemblyPart) part).refresh();
	}
}
