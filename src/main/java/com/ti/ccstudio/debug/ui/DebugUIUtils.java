package com.ti.ccstudio.debug.ui;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IMemoryAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Reads the cores selected in the Debug view (the active debug context) from any thread. */
public class DebugUIUtils {

	/** The elements of the active window's debug context; empty when nothing is selected. */
	public static IAdaptable[] getDebugContexts() {
		final ISelection[] selection = new ISelection[1];
		Runnable r = () -> {
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (w == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
				w = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			if (w != null)
				selection[0] = DebugUITools.getDebugContextManager().getContextService(w).getActiveContext();
		};
		if (Display.getCurrent() != null)
			r.run();
		else
			PlatformUI.getWorkbench().getDisplay().syncExec(r);
		List<IAdaptable> list = new ArrayList<IAdaptable>();
		if (selection[0] instanceof IStructuredSelection)
			for (Object o : ((IStructuredSelection) selection[0]).toList())
				if (o instanceof IAdaptable)
					list.add((IAdaptable) o);
		return list.toArray(new IAdaptable[list.size()]);
	}

	/** The core of a Debug view element (or the context itself), or null. */
	public static ThreadDMContext getDebugThreadDMContext(Object element) {
		IDMContext dmc = element instanceof IDMVMContext ? ((IDMVMContext) element).getDMContext()
				: element instanceof IDMContext ? (IDMContext) element : null;
		return DMContexts.getAncestorOfType(dmc, ThreadDMContext.class);
	}

	/** The cores among the elements, without repeats. */
	public static ThreadDMContext[] getDebugThreadDMContexts(Object[] elements) {
		Set<ThreadDMContext> threads = new LinkedHashSet<ThreadDMContext>();
		for (Object e : elements) {
			ThreadDMContext t = getDebugThreadDMContext(e);
			if (t != null)
				threads.add(t);
		}
		return threads.toArray(new ThreadDMContext[threads.size()]);
	}

	/** The selected cores. */
	public static ThreadDMContext[] getDebugThreadDMContexts() throws CoreException {
		return getDebugThreadDMContexts(getDebugContexts());
	}

	/** The first selected core, or null. */
	public static ThreadDMContext getActiveDebugThreadDMContext() {
		ThreadDMContext[] threads = getDebugThreadDMContexts(getDebugContexts());
		return threads.length == 0 ? null : threads[0];
	}

	/** The applications of the selected elements, each with its selected cores (maybe none). */
	public static Map<ApplicationDMContext, Set<ThreadDMContext>> getSelectedAppAndThreadContexts() throws CoreException {
		Map<ApplicationDMContext, Set<ThreadDMContext>> map = new LinkedHashMap<ApplicationDMContext, Set<ThreadDMContext>>();
		for (IAdaptable e : getDebugContexts()) {
			IDMContext dmc = e instanceof IDMVMContext ? ((IDMVMContext) e).getDMContext() : null;
			ApplicationDMContext app = DMContexts.getAncestorOfType(dmc, ApplicationDMContext.class);
			if (app == null && e instanceof CCSLaunch)
				app = ((CCSLaunch) e).getApplicationDMContext();
			if (app == null)
				continue;
			Set<ThreadDMContext> threads = map.computeIfAbsent(app, a -> new LinkedHashSet<ThreadDMContext>());
			ThreadDMContext t = getDebugThreadDMContext(e);
			if (t != null)
				threads.add(t);
		}
		return map;
	}

	private static IMemoryAccess memory(IAdaptable context) {
		ThreadDMContext t = getDebugThreadDMContext(context);
		return t == null ? null : t.getTask().getMemoryAccess();
	}

	/** The memory page names of the context's core, indexed by page number; null without a core. */
	public static String[] getMemoryPageNames(IAdaptable context) {
		IMemoryAccess m = memory(context);
		return m == null ? null : m.getPageNames();
	}

	/** The number of the named page of the context's core; 0 when there is no such page. */
	public static int getMemoryPageNumber(IAdaptable context, String pageName) {
		String[] names = getMemoryPageNames(context);
		return names == null ? 0 : Math.max(0, Arrays.asList(names).indexOf(pageName));
	}

	/** Bytes per address on the page; 1 without a core. */
	public static int getAddressableSize(IAdaptable context, int page) {
		IMemoryAccess m = memory(context);
		return m == null ? 1 : m.getAddressableSize(page);
	}

	/** The width of the page's addresses; 32 without a core. */
	public static int getAddressSizeInBits(IAdaptable context, int page) {
		ThreadDMContext t = getDebugThreadDMContext(context);
		return t == null ? 32 : t.getUser().addrSizeInBits((short) page);
	}
}
