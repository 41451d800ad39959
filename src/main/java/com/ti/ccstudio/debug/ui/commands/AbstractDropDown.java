package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;

/**
 * Drop-down menu filled each time it is shown, for the container of the cores selected in the
 * Debug view.
 */
public abstract class AbstractDropDown extends CompoundContributionItem {

	private final boolean fRequiresContainer;

	/**
	 * @param requiresContainer when true, the menu is empty while no core is selected
	 */
	protected AbstractDropDown(boolean requiresContainer) {
		fRequiresContainer = requiresContainer;
	}

	@Override
	protected final IContributionItem[] getContributionItems() {
		ContainerDMContext ctx = AbstractDebugHandler.getSelectedContainerDMContext();
		if (ctx == null && fRequiresContainer)
			return new IContributionItem[0];
		return getContributionItems(ctx);
	}

	/** @param ctx the selected cores' container, or null */
	protected abstract IContributionItem[] getContributionItems(ContainerDMContext ctx);
}
