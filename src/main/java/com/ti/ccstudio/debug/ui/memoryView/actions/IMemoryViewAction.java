package com.ti.ccstudio.debug.ui.memoryView.actions;

/**
 * An action of the memory view that applies to the active rendering.
 */
public interface IMemoryViewAction {

	void doExecute();

	/**
	 * True when the action applies to the active rendering and is offered.
	 */
	boolean isHandled();
}
