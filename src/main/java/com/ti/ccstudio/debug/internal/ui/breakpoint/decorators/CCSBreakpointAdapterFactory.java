/*
 * Hands out adapters by the requested type. The label and location providers are created lazily on
 * first request, under a lock on the class, and then shared by every caller. The model provider,
 * viewer input provider and column factory are static instances made when the class loads. Any
 * other type yields null.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.decorators;

import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IBreakpointLocationProvider;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.model.IDebugModelProvider;
import org.eclipse.debug.internal.ui.elements.adapters.DefaultViewerInputProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/**
 * Gives the debugger's breakpoints their label provider and their one shared location provider, and
 * the Breakpoints view its columns. Debug contexts belong to the breakpoints' debug model and give
 * the Breakpoints view the breakpoint manager as its input.
 */
@SuppressWarnings("restriction")
public class CCSBreakpointAdapterFactory implements IAdapterFactory {
    private static BreakpointLabelProvider fLabelProvider;
    private static BreakpointLocationProvider fLocationProvider;
    private static final CCSBreakpointColumnPresentation fColumnFactory = new CCSBreakpointColumnPresentation();
    private static final DefaultViewerInputProvider fInputProvider = new DefaultViewerInputProvider();
    /**
     * Reports the breakpoints' model id for whatever object is being adapted.
     */
    private static final IDebugModelProvider fModelProvider = () -> new String[] { CCSBreakpoint.MODEL_ID };

    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        // The lock ensures the two lazy providers are created only once when views ask from
        // several threads; the other adapters are final static fields and need no lock.
        synchronized (CCSBreakpointAdapterFactory.class) {
            if (adapterType == IElementLabelProvider.class) {
                if (fLabelProvider == null) {
                    fLabelProvider = new BreakpointLabelProvider();
                }
                return adapterType.cast(fLabelProvider);
            }
            if (adapterType == IBreakpointLocationProvider.class) {
                if (fLocationProvider == null) {
                    fLocationProvider = new BreakpointLocationProvider();
                }
                return adapterType.cast(fLocationProvider);
            }
        }
        if (adapterType == IDebugModelProvider.class) {
            return adapterType.cast(fModelProvider);
        }
        if (adapterType == IViewerInputProvider.class) {
            return adapterType.cast(fInputProvider);
        }
        // Returns null for any type that getAdapterList does not name.
        return adapterType == IColumnPresentationFactory.class ? adapterType.cast(fColumnFactory) : null;
    }

    /**
     * Must name the same five types that getAdapter answers, or the platform will not ask this
     * factory for them.
     */
    public Class<?>[] getAdapterList() {
        return new Class<?>[] { IElementLabelProvider.class, IBreakpointLocationProvider.class,
                IColumnPresentationFactory.class, IViewerInputProvider.class, IDebugModelProvider.class };
    }
}
