/* Stand-in for CDT's TraditionalRenderingTypeDelegate: creates the traditional renderings of the Memory view. */
package org.eclipse.cdt.debug.ui.memory.traditional;

import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingTypeDelegate;

public class TraditionalRenderingTypeDelegate implements IMemoryRenderingTypeDelegate {

	@Override
	public IMemoryRendering createRendering(String id) {
		return new TraditionalRendering(id);
	}
}
