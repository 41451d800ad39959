/*
 * Rebuilds the load drop-down each time the menu is filled. The items are an optional separator,
 * one entry per run launch history configuration (or a disabled placeholder), a separator, a
 * FlashFileAction, and a checkbox for the build-before-load preference. The checkbox action is
 * kept per contribution item, and its check state is re-read from the preference store on every
 * fill.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.actions.FlashFileAction;
import com.ti.ccstudio.debug.ui.actions.FlashHistoryAction;

import java.util.ArrayList;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.actions.LaunchAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.actions.CompoundContributionItem;

public class FlashDropDown extends CompoundContributionItem{
	public static final String PREF__BUILD_BEFORE_LOAD = "BUILD_BEFORE_LOAD";
	
	Action buildBeforeFlashAction = new Action("Build Project Before Load", IAction.AS_CHECK_BOX){
		@Override
		public void run(){
			// toggle the stored preference and the check state together
			IPreferenceStore prefs = CCSDebugUIPlugin.getDefault().getPreferenceStore();
			// Example: a stored false becomes true and the box shows checked; the next click
			// stores false and unchecks it.
			Boolean old = prefs.getBoolean(PREF__BUILD_BEFORE_LOAD);
			prefs.setValue(PREF__BUILD_BEFORE_LOAD, !old);
			this.setChecked(!old);
		}
	};
	
	@Override
	protected IContributionItem[] getContributionItems() {
		
		IPreferenceStore prefs = CCSDebugUIPlugin.getDefault().getPreferenceStore();
		this.buildBeforeFlashAction.setChecked(prefs.getBoolean(PREF__BUILD_BEFORE_LOAD));
		ILaunchConfiguration[] launches = FlashHistoryAction.getInstance().getFlashHistory();
		ArrayList<IContributionItem> itemList = new ArrayList<IContributionItem>();
		String perspective = CCSDebugUIPlugin.getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
		
		// The leading separator is added only in the TI debug perspective when the parent menu
		// already holds more than one item.
		if (perspective.equals("com.ti.ccstudio.TIDebugPerspective")  
				&& this.getParent().getItems().length > 1) {					
			itemList.add(new Separator());
		}
		
		// With an empty history, one disabled placeholder stands in for the entries.
		if (launches.length != 0) {
			int i = 0;
			for (i = 0; i < launches.length; i++) {
				// Each history entry relaunches its configuration in run mode.
				LaunchAction la = new LaunchAction(launches[i], ILaunchManager.RUN_MODE);
				ActionContributionItem actionItem = new ActionContributionItem(la);
				itemList.add(actionItem);		
			}
		} else {
			Action noHistory = new Action("(no launch history)") {
		
			};
			noHistory.setEnabled(false);
			itemList.add(new ActionContributionItem(noHistory));			
		}
	
		itemList.add(new Separator());
	
		// A new FlashFileAction per fill makes its enabled state reflect the context project at
		// that moment.
		itemList.add(new ActionContributionItem(new FlashFileAction()));
		itemList.add(new ActionContributionItem(buildBeforeFlashAction));
		IContributionItem[] itemArray = new IContributionItem[itemList.size()];
		itemArray = itemList.toArray(itemArray);
			
		return itemArray;
	}

}
