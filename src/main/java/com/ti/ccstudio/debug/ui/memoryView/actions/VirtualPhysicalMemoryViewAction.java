/*
 * A check-box menu action bound to one memory view (virtual or physical) of the active memory
 * rendering. isChecked compares the rendering's current view with the bound view, doExecute
 * switches the rendering to that view, and isHandled shows the action only when the rendering
 * supports virtual memory.
 */
package com.ti.ccstudio.debug.ui.memoryView.actions;

import com.ti.ccstudio.debug.memoryserver.configoptions.MemoryView;
import com.ti.ccstudio.debug.memoryserver.enums.EnumMemoryViews;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRendering;

import java.text.MessageFormat;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class VirtualPhysicalMemoryViewAction extends AbstractMemoryViewAction implements IMemoryViewAction{
	
	MemoryView supportedView;
	String desc;
	
	public VirtualPhysicalMemoryViewAction(MemoryView mv){
		// The label fills the message pattern with the view's string form, the description comes
		// from the MemoryView, and AS_CHECK_BOX makes the entry show isChecked's state.
		super(MessageFormat.format(
				CCSDebugUIMessages.ShowVirtualPhysicalMemoryView_action_id,
				mv.getView().toString()),
				mv.getDescription(),IAction.AS_CHECK_BOX);
		supportedView = mv;
		
	}

	public ImageDescriptor getDisabledImageDescriptor() {
		
		return null;
	}

	public ImageDescriptor getHoverImageDescriptor() {
		return null;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getToolTipText() {
		return null;
	}

	public void doExecute() {
		MemoryRendering mr = getActiveRendering();
		if (mr != null && mr.isVirtualMemorySupported()){
			// Selecting the view that is already current does nothing, so the rendering is set
			// again only when the view actually changes.
			if (!isChecked()){				
				mr.setVirtualPhysicalView(supportedView.getView(), true);
			}
		}		
	}


	public boolean isEnabled() {
		return true;
	}

	public boolean isChecked() {
		MemoryRendering mr = getActiveRendering();
		if (mr != null) {
			// The comparison works by identity on the rendering's view value; with no active
			// rendering the entry is unchecked.
			if (mr.getVirtualPhysicalView() == supportedView.getView())
				return true;
		}
		return false;
	}

	public void updateEnablement() {
	}

	public boolean isHandled() {
		MemoryRendering mr = getActiveRendering();
		if (mr != null && mr.isVirtualMemorySupported()){
			return true;
		}
		return false;
	}

	public EnumMemoryViews getViewID() {
		return supportedView.getView();
	}

}
