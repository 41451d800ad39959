package com.ti.ccstudio.debug;

import com.ti.debug.engine.dialogs.IBaseDialog;

/** What the core asks of the user interface; callable from any thread. */
public interface IDebugUIDelegate {
	/** Shows an error dialog. */
	void openError(String title, String message);

	/** Shows a message dialog of the server and sends the user's answer back to it. */
	void showDialog(IBaseDialog dialog);
}
