package com.ti.ccstudio.debug.ui.internal;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.IVurtualDMContainer;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.ITerminateHandler;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;

/**
 * An element of the Debug view under a debug launch: a core or a group of cores. It adapts to its
 * presentation, its launch, a terminate handler of the launch, the session's model adapters (such as
 * the IRestartHandler) and what its context adapts to.
 */
@SuppressWarnings("restriction")
public class CCSVMContext extends PlatformObject implements IDMVMContext {
	private final IDMContext fDmc;

	public CCSVMContext(IDMContext dmc) {
		fDmc = dmc;
	}

	/** The elements shown under a container: its cores, then, for the application, its groups. */
	public static Object[] getElements(IVurtualDMContainer container) {
		List<Object> list = new ArrayList<Object>();
		for (ThreadDMContext t : container.getVisibleThreads())
			list.add(new CCSVMContext(t));
		if (container instanceof ApplicationDMContext)
			for (ContainerXDMContext g : ((ApplicationDMContext) container).getGroups())
				list.add(new CCSVMContext(g));
		return list.toArray();
	}

	@Override
	public IDMContext getDMContext() {
		return fDmc;
	}

	public ILaunch getLaunch() {
		ApplicationDMContext app = DMContexts.getAncestorOfType(fDmc, ApplicationDMContext.class);
		return app == null ? null : app.getLaunch();
	}

	@Override
	public <T> T getAdapter(Class<T> type) {
		if (type == IElementContentProvider.class || type == IElementLabelProvider.class
				|| type == IModelProxyFactory.class)
			return type.cast(CCSVMPresentation.INSTANCE);
		if (type == ILaunch.class)
			return type.cast(getLaunch());
		if (type == ITerminateHandler.class)
			return type.cast(CCSVMPresentation.TERMINATE_HANDLER);
		T a = fDmc.getAdapter(type);
		return a != null ? a : super.getAdapter(type);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CCSVMContext && ((CCSVMContext) obj).fDmc.equals(fDmc);
	}

	@Override
	public int hashCode() {
		return fDmc.hashCode();
	}

	@Override
	public String toString() {
		return fDmc.toString();
	}
}
