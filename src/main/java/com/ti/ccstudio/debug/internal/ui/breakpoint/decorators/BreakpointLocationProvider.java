/*
 * Maps engine breakpoints to the addresses, function label, source file and line at which the
 * disassembly view shows them. Each query first checks that the breakpoint is a CCS breakpoint
 * attached to the thread of the given debug context. It then reads the breakpoint's address, type,
 * symbol info or marker. The one-argument overloads pass a thread context held in a field, which
 * the constructor seeds from the current debug context and each debug context change event then
 * replaces. Queries that do not apply, or whose breakpoint throws CoreException, return null or 0.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.decorators;

import com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint;
import com.ti.ccstudio.debug.dsf.extensions.model.ISymbolInfo;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.breakpoint.utils.CCSBreakpointUtils;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.DebugUIUtils;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IBreakpointLocationProvider;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Breakpoint provider service used by disassembly provisional UI.
 */
public class BreakpointLocationProvider implements IBreakpointLocationProvider, IDebugContextListener {

    /**
     * Thread of the current debug context, or null after a selection that is not structured; only
     * the one-argument overloads read it.
     */
    private ThreadDMContext threadDmc;

    public BreakpointLocationProvider() {
        // Registering keeps the field following later selection changes, and the initial read lets
        // the one-argument overloads work before any event arrives.
        DebugUITools.getDebugContextManager().addDebugContextListener(this);
        threadDmc = DebugUIUtils.getDebugThreadDMContext(DebugUITools
                .getDebugContext());
    }

    /**
     * Determines if the breakpoint is attached to the thread being debugged
     * 
     * @param bp
     *            {@link ICCSBreakpoint}
     * @param debugContext
     *            {@link IAdaptable} 
     * @return true if the breakpoint is attached to the thread being debugged, false otherwise
     */
    private static boolean isBpBelongsToTarget(ICCSBreakpoint bp, IAdaptable debugContext) {
        // A thread context passed in directly is used as is; any other adaptable is resolved to
        // its thread through the UI helper.
        ThreadDMContext threadDmc = debugContext instanceof ThreadDMContext ? (ThreadDMContext) debugContext
                : DebugUIUtils.getDebugThreadDMContext(debugContext);
        if (threadDmc != null) {
            CCSBreakpoint ccsBp = (CCSBreakpoint) bp;
            // Ownership is decided by name: the thread name stored on the breakpoint must equal
            // the context's display name. A breakpoint with no attached thread, or a context that
            // resolves to no thread, yields false, so every query below treats it as not
            // applicable.
            String attachedBpThread = CCSBreakpointUtils.getAttachedThread(ccsBp);
            if (attachedBpThread != null && threadDmc != null) {
                String activeThread = threadDmc.getDisplayName();
                return attachedBpThread.equals(activeThread);
            }
        }
        return false;
    }

    @Override
    public void debugContextChanged(DebugContextEvent event) {
        ISelection context = event.getContext();
        if (context instanceof IStructuredSelection) {
            Object sel = ((IStructuredSelection) context).getFirstElement();
            // Only the first element of a structured selection decides the thread; any others are
            // ignored.
            threadDmc = DebugUIUtils.getDebugThreadDMContext(sel);
        } else {
            // After this, the one-argument overloads pass a null context until the next structured
            // selection.
            threadDmc = null;
        }
    }

    public IAddress[] getAddresses(IBreakpoint breakpoint) {
        return getAddresses(breakpoint, threadDmc);
    }

    /**
     * @see org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IBreakpointLocationProvider#getAddresses(org.eclipse.debug.core.model.IBreakpoint,
     *      org.eclipse.core.runtime.IAdaptable)
     */
    @Override
    public IAddress[] getAddresses(IBreakpoint breakpoint, IAdaptable debugContext) {
        if (breakpoint instanceof ICCSBreakpoint) {
            try {
                // filter out breakpoints that does not belong to a
                // target
                ICCSBreakpoint bp = (ICCSBreakpoint) breakpoint;
                if (!isBpBelongsToTarget(bp, debugContext)) {
                    // Null tells the caller the breakpoint has no place in this context, unlike
                    // the empty array below, which means it belongs but has no address.
                    return null;
                }

                com.ti.ccstudio.debug.dsf.extensions.model.IAddress address = bp.getAddress();
                if (address != null) {
                    // The engine address is rebuilt as a CDT address from its hex text with the
                    // first 0x removed, so 0x1F00 becomes 1F00 and is parsed with radix 16.
                    // Addresses up to 32 bits wide become Addr32, wider ones Addr64.
                    String addrStr = address.toHexString().replaceFirst("0x", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    if (address.getBitSize() <= 32) {
                        return new IAddress[] { new Addr32(addrStr, 16) };
                    }
                    return new IAddress[] { new Addr64(addrStr, 16) };
                }
                return new IAddress[0];
            } catch (CoreException e) {

            }
        }
        // Reached for breakpoints that are not CCS breakpoints and when reading the breakpoint
        // throws CoreException.
        return null;
    }

    public IAddress getLabelAddress(IBreakpoint breakpoint) {
        return getLabelAddress(breakpoint, threadDmc);
    }

    /**
     * @see org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IBreakpointLocationProvider#getLabelAddress(org.eclipse.debug.core.model.IBreakpoint,
     *      org.eclipse.core.runtime.IAdaptable)
     */
    @Override
    public IAddress getLabelAddress(IBreakpoint breakpoint, IAdaptable debugContext) {
        if (breakpoint instanceof ICCSBreakpoint) {
            try {
                // filter out breakpoints that does not belong to a
                // target
                ICCSBreakpoint bp = (ICCSBreakpoint) breakpoint;
                if (!isBpBelongsToTarget(bp, debugContext)) {
                    return null;
                }

                // only a function breakpoint has a label
                if (bp.getType() != ICCSBreakpoint.TYPE_FUNCTION) {
                    // Only function breakpoints get a label address; every other type returns null
                    // here.
                    return null;
                }

                ISymbolInfo info = bp.getSymbolInfo();
                if (info == null) {
                    return null;
                }

                String name = info.getName();
                // A label needs a non-blank symbol name; a name of only spaces falls through to
                // the final null.
                if (name != null && name.trim().length() > 0) {
                    com.ti.ccstudio.debug.dsf.extensions.model.IAddress addr = bp.getAddress();
                    if (addr == null) {
                        return null;
                    }
                    // Uses the same hex-to-address conversion and 32/64-bit choice as
                    // getAddresses.
                    String addrStr = bp.getAddress().toHexString().replaceFirst("0x", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    if (addr.getBitSize() <= 32) {
                        return new Addr32(addrStr, 16);
                    }
                    return new Addr64(addrStr, 16);
                }
            } catch (CoreException e) {

            }
        }
        return null;
    }

    /**
     * @see org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IBreakpointLocationProvider#getLineNumber(org.eclipse.debug.core.model.IBreakpoint,
     *      org.eclipse.core.runtime.IAdaptable)
     */
    @Override
    public int getLineNumber(IBreakpoint breakpoint, IAdaptable debugContext) {
        if (breakpoint instanceof ICCSBreakpoint) {
            try {
                // filter out breakpoints that does not belong to a
                // target
                ICCSBreakpoint bp = (ICCSBreakpoint) breakpoint;
                if (!isBpBelongsToTarget(bp, debugContext)) {
                    // 0 is the shared answer for a foreign breakpoint, a type other than
                    // file-line, missing symbol info, or a CoreException.
                    return 0;
                }

                // only a file line breakpoint has a line number
                if (bp.getType() != ICCSBreakpoint.TYPE_FILE_LINE) {
                    return 0;
                }
                ISymbolInfo info = bp.getSymbolInfo();
                if (info == null) {
                    return 0;
                }
                // The line comes from the symbol info, not from the breakpoint marker.
                return info.getLineNumber();
            } catch (CoreException e) {

            }
        }
        return 0;
    }

    public String getSourceFile(IBreakpoint breakpoint) {
        return getSourceFile(breakpoint, threadDmc);
    }

    /**
     * @see org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IBreakpointLocationProvider#getSourceFile(org.eclipse.debug.core.model.IBreakpoint,
     *      org.eclipse.core.runtime.IAdaptable)
     */
    @Override
    public String getSourceFile(IBreakpoint breakpoint, IAdaptable debugContext) {
        if (breakpoint instanceof ICCSBreakpoint) {
            try {
                // filter out breakpoints that does not belong to a
                // target
                ICCSBreakpoint bp = (ICCSBreakpoint) breakpoint;
                if (!isBpBelongsToTarget(bp, debugContext)) {
                    return null;
                }

                // only a file line breakpoint has a file
                if (bp.getType() != ICCSBreakpoint.TYPE_FILE_LINE) {
                    return null;
                }
                // A file path stored on the breakpoint marker takes precedence, and the symbol
                // info's path is only the fallback. The result stays null when both are missing.
                String filePath = (String) bp.getMarker()
                        .getAttribute("com.ti.ccstudio.debug.CCSBreakpointMarker.dsFilePath"); //$NON-NLS-1$
                if (filePath == null) {
                    ISymbolInfo info = bp.getSymbolInfo();
                    if (info != null) {
                        filePath = info.getFilePath();
                    }
                }
                return filePath;
            } catch (CoreException e) {

            }
        }
        return null;
    }
}
