package com.ti.ccstudio.debug.ui.memoryView.actions;

/**
 * Told to recompute its enablement, see ActionEnablementListner.
 */
public interface IActionEnablementListener {

	void updateEnablement();
}
