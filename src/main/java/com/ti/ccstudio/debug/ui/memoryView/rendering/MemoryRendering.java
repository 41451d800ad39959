package com.ti.ccstudio.debug.ui.memoryView.rendering;

import com.ti.ccstudio.debug.memoryserver.MemoryBlock;
import com.ti.ccstudio.debug.memoryserver.MemoryBlockRetrieval;
import com.ti.ccstudio.debug.memoryserver.configoptions.MemoryView;
import com.ti.ccstudio.debug.memoryserver.enums.EnumMemoryViews;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.memoryView.MemoryViewManager;
import com.ti.ccstudio.debug.ui.memoryView.TIMemoryUIUtil;
import com.ti.ccstudio.debug.ui.memoryView.actions.CopyAction;
import com.ti.ccstudio.debug.ui.memoryView.actions.CopyToMemoryAction;
import com.ti.ccstudio.debug.ui.memoryView.actions.PrintAction;
import com.ti.ccstudio.debug.ui.memoryView.actions.VirtualPhysicalMemoryViewAction;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.ConfigureReferenceBufferDialog;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.RenameTabLabelDialog;

import java.math.BigInteger;

import org.eclipse.cdt.debug.ui.memory.traditional.Rendering;
import org.eclipse.cdt.debug.ui.memory.traditional.TraditionalRendering;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingTypeDelegate;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IBasicPropertyConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * The debugger's memory rendering: the traditional rendering of a core's memory block with display
 * formats remembered per core and page, virtual and physical views, a reference buffer, a label
 * the user can rename, and the copy, print and copy to memory actions in its context menu. Its
 * context menu is registered under the rendering id, so commands can be contributed to it.
 */
public class MemoryRendering extends TraditionalRendering {

	/**
	 * Creates the renderings of the rendering type registered in plugin.xml.
	 */
	public static class TypeDelegate implements IMemoryRenderingTypeDelegate {
		@Override
		public IMemoryRendering createRendering(String id) {
			return new MemoryRendering(id);
		}
	}

	/**
	 * The views of a core's memory. The target's address space is mapped one to one, so both show
	 * the same memory.
	 */
	private static final MemoryView[] VIEWS = {
			new MemoryView(EnumMemoryViews.VIRTUAL, "The addresses as the program uses them"), //$NON-NLS-1$
			new MemoryView(EnumMemoryViews.PHYSICAL, "The addresses of the memory devices") }; //$NON-NLS-1$

	private final String uniqueID;
	private String label;
	private EnumMemoryViews view = EnumMemoryViews.VIRTUAL;

	public MemoryRendering(String id) {
		super(id);
		uniqueID = TIMemoryUIUtil.getUniqueRenderingName(this);
	}

	public String getUniqueID() {
		return uniqueID;
	}

	/**
	 * The retrieval of the block's core, or null for a block of another debugger.
	 */
	public MemoryBlockRetrieval getRetrieval() {
		return getMemoryBlock() instanceof MemoryBlock
				? (MemoryBlockRetrieval) ((MemoryBlock) getMemoryBlock()).getMemoryBlockRetrieval() : null;
	}

	private ThreadDMContext getContext() {
		return getRetrieval() == null ? null : getRetrieval().getContext();
	}

	public int getPage() {
		return getMemoryBlock() instanceof MemoryBlock ? ((MemoryBlock) getMemoryBlock()).getPage() : 0;
	}

	private MemoryRenderingControl getRenderingControl() {
		return (MemoryRenderingControl) fRendering;
	}

	/**
	 * The control, in the display format last chosen for the core and page.
	 */
	@Override
	protected Rendering createRendering(Composite parent) {
		MemoryRenderingControl control = new MemoryRenderingControl(parent, this);
		String name = MemoryViewManager.INSTANCE.getDefaultDisplayFormat(getContext(), getPage());
		for (MemoryRenderingControl.DisplayFormat format : MemoryRenderingControl.DisplayFormat.values()) {
			if (format.name().equals(name))
				control.setDisplayFormat(format);
		}
		return control;
	}

	@Override
	protected void createPopupMenu(Control control) {
		super.createPopupMenu(control);
		IWorkbenchPartSite site = getMemoryRenderingContainer().getMemoryRenderingSite().getSite();
		site.registerContextMenu(getRenderingId(), getPopupMenuManager(), site.getSelectionProvider());
		getPopupMenuManager().addMenuListener(this::fillContextMenu);
	}

	/**
	 * Makes this rendering the one the memory view actions work on.
	 */
	void makeActive() {
		getMemoryRenderingContainer().getMemoryRenderingSite().getSynchronizationService().setSynchronizationProvider(this);
	}

	private void fillContextMenu(IMenuManager menu) {
		makeActive();
		menu.add(new Separator());
		MenuManager copy = new MenuManager("Copy"); //$NON-NLS-1$
		copy.add(new CopyAction(fRendering, true, false));
		copy.add(new CopyAction(fRendering, false, false));
		copy.add(new CopyAction(fRendering, true, true));
		copy.add(new CopyAction(fRendering, false, true));
		menu.add(copy);
		MenuManager print = new MenuManager("Print"); //$NON-NLS-1$
		print.add(new PrintAction(fRendering, true));
		print.add(new PrintAction(fRendering, false));
		menu.add(print);
		MenuManager copyToMemory = new MenuManager("Copy to Memory"); //$NON-NLS-1$
		copyToMemory.add(new CopyToMemoryAction(fRendering, true));
		copyToMemory.add(new CopyToMemoryAction(fRendering, false));
		menu.add(copyToMemory);
		menu.add(new Separator());
		for (MemoryView memoryView : getSupportedViews()) {
			VirtualPhysicalMemoryViewAction action = new VirtualPhysicalMemoryViewAction(memoryView);
			if (action.isHandled())
				menu.add(action);
		}
		MenuManager formats = new MenuManager("Display Format"); //$NON-NLS-1$
		for (MemoryRenderingControl.DisplayFormat format : MemoryRenderingControl.DisplayFormat.values()) {
			IAction action = new Action(format.getLabel(), IAction.AS_RADIO_BUTTON) {
				@Override
				public void run() {
					if (isChecked())
						setDisplayFormat(format);
				}
			};
			action.setChecked(format == getRenderingControl().getDisplayFormat());
			formats.add(action);
		}
		menu.add(formats);
		menu.add(new Separator());
		menu.add(new Action("Configure Reference Buffer...") { //$NON-NLS-1$
			@Override
			public void run() {
				configureReferenceBuffer();
			}
		});
		menu.add(new Action("Rename Tab...") { //$NON-NLS-1$
			@Override
			public void run() {
				RenameTabLabelDialog dialog = new RenameTabLabelDialog(fRendering.getShell(), MemoryRendering.this);
				if (dialog.open() == Window.OK)
					setLabel(dialog.getNewLabel());
			}
		});
	}

	/**
	 * Shows the cells in the format, and keeps it as the format of the core and page.
	 */
	public void setDisplayFormat(MemoryRenderingControl.DisplayFormat format) {
		getRenderingControl().setDisplayFormat(format);
		MemoryViewManager.INSTANCE.setDefaultDisplayFormat(getContext(), getPage(), format.name());
	}

	/**
	 * Evaluates the range entered on the core and keeps its memory as the core's reference buffer;
	 * the cells that differ from it are marked.
	 */
	private void configureReferenceBuffer() {
		Rendering.Selection selection = fRendering.getSelection();
		BigInteger start = selection.hasSelection() ? selection.getStart().min(selection.getEnd()) : fRendering.getViewportStartAddress();
		BigInteger end = (selection.hasSelection() ? selection.getStart().max(selection.getEnd()) : fRendering.getViewportEndAddress())
				.subtract(BigInteger.ONE);
		ConfigureReferenceBufferDialog dialog = new ConfigureReferenceBufferDialog(fRendering.getShell(),
				"0x" + start.toString(16), "0x" + end.toString(16)); //$NON-NLS-1$ //$NON-NLS-2$
		IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection("ConfigureReferenceBuffer"); //$NON-NLS-1$
		dialog.setDialogSettings(section != null ? section : settings.addNewSection("ConfigureReferenceBuffer")); //$NON-NLS-1$
		if (dialog.open() != Window.OK || getRetrieval() == null)
			return;
		try {
			getRetrieval().setReferenceBuffer((MemoryBlock) getMemoryBlock(), dialog.getStartAddress(), dialog.getEndAddress());
			fRendering.refresh();
		} catch (DebugException e) {
			CCSDebugUIPlugin.log(e);
			MessageDialog.openError(fRendering.getShell(), "Error", e.getMessage()); //$NON-NLS-1$
		}
	}

	public MemoryView[] getSupportedViews() {
		return VIEWS;
	}

	public boolean isVirtualMemorySupported() {
		return getSupportedViews().length > 1;
	}

	public EnumMemoryViews getVirtualPhysicalView() {
		return view;
	}

	/**
	 * Switches to the view; when notify is set, the label follows and listeners are told.
	 */
	public void setVirtualPhysicalView(EnumMemoryViews newView, boolean notify) {
		EnumMemoryViews old = view;
		view = newView;
		if (notify) {
			firePropertyChangedEvent(new PropertyChangeEvent(this, TIMemoryUIUtil.RENDERING_PROP_VIRTUAL_PHYSICAL_VIEW, old, newView));
			firePropertyChangedEvent(new PropertyChangeEvent(this, IBasicPropertyConstants.P_TEXT, null, getLabel()));
			fRendering.refresh();
		}
	}

	public void setLabel(String newLabel) {
		label = newLabel;
		firePropertyChangedEvent(new PropertyChangeEvent(this, IBasicPropertyConstants.P_TEXT, null, getLabel()));
	}

	/**
	 * The label the user gave, else the block's label with the view shown.
	 */
	@Override
	public String getLabel() {
		return label != null ? label : super.getLabel() + " [" + view + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
