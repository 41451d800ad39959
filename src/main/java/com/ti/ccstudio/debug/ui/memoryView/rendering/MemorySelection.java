package com.ti.ccstudio.debug.ui.memoryView.rendering;

import org.eclipse.cdt.debug.ui.memory.traditional.Rendering;

/**
 * The cell selection of the memory rendering control; also tells whether its ends lie on symbol
 * rows.
 */
public class MemorySelection extends Rendering.Selection {

	private final MemoryRenderingControl control;

	MemorySelection(MemoryRenderingControl control) {
		this.control = control;
	}

	public boolean isLowSelectionSymbolCell() {
		return control.isSymbolRow(fStartLow == null || fEndLow == null ? fStartLow : fStartLow.min(fEndLow));
	}

	public boolean isHighSelectionSymbolCell() {
		return control.isSymbolRow(fStartLow == null || fEndLow == null ? fEndLow : fStartLow.max(fEndLow));
	}
}
