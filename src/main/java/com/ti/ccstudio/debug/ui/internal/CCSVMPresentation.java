/*
 * Serves the Debug view's content, labels, model proxies and terminate command for CCSVMContext
 * elements through one shared INSTANCE and TERMINATE_HANDLER. Children come from the element's
 * context: a ContainerXDMContext lists its cores and, for an application, its groups; any other
 * element is a leaf. Only the launch's first element acts through its proxy: once per launch it
 * expands the launch and selects itself, and fExpanded records which launches were done.
 */
package com.ti.ccstudio.debug.ui.internal;

import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.IVurtualDMContainer;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;
import org.eclipse.debug.core.commands.ITerminateHandler;
import org.eclipse.debug.internal.ui.model.elements.ElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.Viewer;

/**
 * How the Debug view shows the cores and groups of a debug launch: a group holds its cores, a core
 * shows its full path name and whether it runs. The first core is selected once its launch shows.
 */
@SuppressWarnings("restriction")
class CCSVMPresentation extends ElementContentProvider implements IElementLabelProvider, IModelProxyFactory {
	static final CCSVMPresentation INSTANCE = new CCSVMPresentation();

	/** Terminates the launches of the elements. */
	static final ITerminateHandler TERMINATE_HANDLER = new ITerminateHandler() {
		@Override
		public void canExecute(IEnabledStateRequest request) {
			// Enabled when any element's launch exists and can still terminate; an empty request
			// stays disabled.
			boolean enabled = false;
			for (Object e : request.getElements())
				enabled |= launchOf(e) != null && launchOf(e).canTerminate();
			request.setEnabled(enabled);
			request.done();
		}

		@Override
		public boolean execute(IDebugCommandRequest request) {
			for (Object e : request.getElements()) {
				ILaunch launch = launchOf(e);
				// Each launch ends in its own job so that the command returns at once, and a
				// failure becomes that job's result status.
				Job.create("Terminate " + launch.getLaunchConfiguration().getName(), m -> { //$NON-NLS-1$
					try {
						launch.terminate();
						return Status.OK_STATUS;
					} catch (DebugException x) {
						return x.getStatus();
					}
				}).schedule();
			}
			request.done();
			return false;
		}
	};

	/**
	 * Holds the launches already expanded; the weak keys let an ended launch drop out without
	 * being removed here.
	 */
	private final Set<ILaunch> fExpanded = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ILaunch, Boolean>()));

	private static ILaunch launchOf(Object element) {
		return ((CCSVMContext) element).getLaunch();
	}

	private static Object[] children(Object element) {
		IDMContext dmc = ((CCSVMContext) element).getDMContext();
		// Only ContainerXDMContext elements have children, and any other element returns the
		// shared empty array.
		return dmc instanceof ContainerXDMContext ? CCSVMContext.getElements((IVurtualDMContainer) dmc) : EMPTY;
	}

	@Override
	protected int getChildCount(Object element, IPresentationContext context, IViewerUpdate monitor) {
		return children(element).length;
	}

	@Override
	protected Object[] getChildren(Object parent, int index, int length, IPresentationContext context,
			IViewerUpdate monitor) {
		// getElements cuts the requested window, from index to index + length, out of the full
		// list.
		return getElements(children(parent), index, length);
	}

	@Override
	protected boolean supportsContextId(String id) {
		// Content is served only for the Debug view.
		return IDebugUIConstants.ID_DEBUG_VIEW.equals(id);
	}

	@Override
	public void update(ILabelUpdate[] updates) {
		for (ILabelUpdate u : updates) {
			IDMContext dmc = ((CCSVMContext) u.getElement()).getDMContext();
			String label;
			String image;
			if (dmc instanceof ThreadDMContext) {
				boolean running = ((ThreadDMContext) dmc).getUser().isRunning();
				// A core reads, for example, "<display name> (Running)" with the running thread
				// image, or "<display name> (Suspended)" with the suspended one.
				label = ((ThreadDMContext) dmc).getDisplayName() + (running ? " (Running)" : " (Suspended)"); //$NON-NLS-1$ //$NON-NLS-2$
				image = running ? IDebugUIConstants.IMG_OBJS_THREAD_RUNNING : IDebugUIConstants.IMG_OBJS_THREAD_SUSPENDED;
			} else {
				ContainerXDMContext group = (ContainerXDMContext) dmc;
				// Any element that is not a core is taken to be a group, and " (Synchronous)" is
				// added only in sync mode.
				label = group.getName() + (group.isSyncMode() ? " (Synchronous)" : ""); //$NON-NLS-1$ //$NON-NLS-2$
				image = IDebugUIConstants.IMG_OBJS_DEBUG_TARGET;
			}
			// No column ids means one column; the label goes in column 0, the other columns get
			// empty text, and the image is set only in column 0.
			int columns = u.getColumnIds() == null ? 1 : u.getColumnIds().length;
			for (int i = 0; i < columns; i++)
				u.setLabel(i == 0 ? label : "", i); //$NON-NLS-1$
			u.setImageDescriptor(DebugUITools.getImageDescriptor(image), 0);
			u.done();
		}
	}

	/** In the Debug view, the launch's first element expands the launch and selects itself when it first shows. */
	@Override
	public IModelProxy createModelProxy(final Object element, IPresentationContext context) {
		final ILaunch launch = launchOf(element);
		// No proxy is made outside the Debug view or when the element has no launch.
		if (!IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId()) || launch == null)
			return null;
		return new AbstractModelProxy() {
			@Override
			public void installed(Viewer viewer) {
				Object[] elements = launch.getChildren();
				// Stops unless the element is the launch's first child; fExpanded.add returns
				// false for a launch already done, so later installs for it do nothing.
				if (elements.length == 0 || !elements[0].equals(element) || !fExpanded.add(launch))
					return;
				ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
				ModelDelta root = new ModelDelta(DebugPlugin.getDefault().getLaunchManager(), IModelDelta.NO_CHANGE);
				// The delta goes from the launch manager to the launch at its index among all
				// launches with EXPAND, then to this element at index 0 with SELECT; for example,
				// the third launch with two children gives launch index 2 and child count 2.
				root.addNode(launch, Arrays.asList(launches).indexOf(launch), IModelDelta.EXPAND, elements.length)
						.addNode(element, 0, IModelDelta.SELECT, children(element).length);
				fireModelChanged(root);
			}
		};
	}
}
