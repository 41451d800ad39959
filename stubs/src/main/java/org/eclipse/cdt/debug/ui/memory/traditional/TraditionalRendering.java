/* Stand-in for CDT's TraditionalRendering: the memory rendering that shows a memory block in a Rendering control. */
package org.eclipse.cdt.debug.ui.memory.traditional;

import org.eclipse.debug.ui.memory.AbstractMemoryRendering;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TraditionalRendering extends AbstractMemoryRendering {
	protected Rendering fRendering;

	public TraditionalRendering(String id) {
		super(id);
	}

	/** Creates the control showing the memory, with the rendering's context menu. */
	@Override
	public Control createControl(Composite parent) {
		fRendering = createRendering(parent);
		createPopupMenu(fRendering);
		return fRendering;
	}

	protected Rendering createRendering(Composite parent) {
		return new Rendering(parent, this);
	}

	@Override
	public Control getControl() {
		return fRendering;
	}

	@Override
	public void becomesVisible() {
		super.becomesVisible();
		if (fRendering != null)
			fRendering.refresh();
	}

	@Override
	public void dispose() {
		if (fRendering != null)
			fRendering.dispose();
		super.dispose();
	}
}
