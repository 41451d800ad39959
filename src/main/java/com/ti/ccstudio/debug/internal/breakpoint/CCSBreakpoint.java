package com.ti.ccstudio.debug.internal.breakpoint;

import com.ti.ccstudio.debug.dsf.extensions.model.IAddress;
import com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint;
import com.ti.ccstudio.debug.dsf.extensions.model.ISymbolInfo;
import com.ti.ccstudio.debug.internal.breakpoint.utils.BreakpointUtils;
import com.ti.ccstudio.debug.internal.breakpoint.utils.CCSBreakpointUtils;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IBreakpointLocation;
import com.ti.debug.engine.IBreakpointLocationProperty;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * A breakpoint of the debugger. Its marker holds where it is set ({@link #ATTR_LOCATION}) and the
 * core it is attached to; while that core is in a debug session the breakpoint is set there.
 */
public class CCSBreakpoint extends LineBreakpoint implements ICCSBreakpoint {
    public static final String MARKER_TYPE = "com.ti.ccstudio.debug.CCSBreakpointMarker"; //$NON-NLS-1$
    public static final String MODEL_ID = "com.ti.ccstudio.debug.debugModel"; //$NON-NLS-1$
    /** Where the breakpoint is set: "file:line", an address or a symbol. */
    public static final String ATTR_LOCATION = MARKER_TYPE + ".location"; //$NON-NLS-1$
    /** The source file path given to the debug server, for a file line breakpoint. */
    public static final String ATTR_DS_FILE_PATH = MARKER_TYPE + ".dsFilePath"; //$NON-NLS-1$
    /** The full path name of the core the breakpoint is attached to. */
    public static final String ATTR_THREAD = MARKER_TYPE + ".thread"; //$NON-NLS-1$

    private BreakpointTargetData fData;
    /** The breakpoint this one was cloned from; its properties are copied when this one is set. */
    private BreakpointTargetData fTemplate;

    /** Used when the breakpoint is restored from its marker. */
    public CCSBreakpoint() {
    }

    /** Creates the breakpoint's marker; the attributes must include {@link #ATTR_LOCATION}. */
    public CCSBreakpoint(final IResource resource, final Map<String, Object> attributes) throws CoreException {
        run(getMarkerRule(resource), monitor -> {
            IMarker marker = resource.createMarker(MARKER_TYPE);
            Map<String, Object> attrs = new HashMap<String, Object>(attributes);
            attrs.put(ID, MODEL_ID);
            attrs.putIfAbsent(ENABLED, Boolean.TRUE);
            marker.setAttributes(attrs);
            setMarker(marker);
        });
    }

    public String getModelIdentifier() {
        return MODEL_ID;
    }

    /**
     * @return a new breakpoint at the same location, not attached to a core and not yet added to the
     *         breakpoint manager
     * @param resource the new marker's resource, or null for this breakpoint's resource
     */
    public CCSBreakpoint clone(IResource resource) {
        try {
            Map<String, Object> attrs = new HashMap<String, Object>(getMarker().getAttributes());
            attrs.remove(ATTR_THREAD);
            CCSBreakpoint bp = new CCSBreakpoint(resource != null ? resource : getMarker().getResource(), attrs);
            bp.fTemplate = fData;
            return bp;
        } catch (CoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the breakpoint on its core, or null when it is not attached to a core of a debug
     *         session. A breakpoint whose core has come into a (new) session is set there first.
     */
    public synchronized BreakpointTargetData getData() {
        if (fData == null || !DsfSession.isSessionActive(fData.threadDmc.getSessionId())) {
            fData = null;
            String thread = CCSBreakpointUtils.getAttachedThread(this);
            ThreadDMContext threadDmc = thread != null ? CCSBreakpointUtils.findThread(thread) : null;
            if (threadDmc != null) {
                fData = CCSBreakpointUtils.setOnCore(this, threadDmc, fTemplate);
                fTemplate = null;
            }
        }
        return fData;
    }

    /** Forgets the core the breakpoint was set on, removing it there. */
    public synchronized void resetData() {
        if (fData != null) {
            fData.bpDmc.getBreakpoint().remove();
            fData = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) throws CoreException {
        super.setEnabled(enabled);
        BreakpointTargetData data = getData();
        if (data != null) {
            data.bpDmc.getBreakpoint().setEnabled(enabled);
        }
    }

    @Override
    public void delete() throws CoreException {
        resetData();
        super.delete();
    }

    public IAddress getAddress() throws CoreException {
        BreakpointTargetData data = getData();
        if (data == null) {
            return null;
        }
        final long address = data.bpDmc.getBreakpoint().getAddress();
        final int bits = data.threadDmc.getUser().addrSizeInBits((short) 0);
        if (address < 0) {
            return null;
        }
        return new IAddress() {
            public String toHexString() {
                return String.format("0x%0" + (bits + 3) / 4 + "X", address); //$NON-NLS-1$ //$NON-NLS-2$
            }

            public int getBitSize() {
                return bits;
            }
        };
    }

    public int getType() throws CoreException {
        String location = ensureMarker().getAttribute(ATTR_LOCATION, ""); //$NON-NLS-1$
        if (BreakpointUtils.isSourceLocation(location) != null) {
            return TYPE_FILE_LINE;
        }
        return BreakpointUtils.isNumeric(location) ? TYPE_ADDRESS : TYPE_FUNCTION;
    }

    public ISymbolInfo getSymbolInfo() throws CoreException {
        BreakpointTargetData data = getData();
        if (data == null) {
            return null;
        }
        final IBreakpointLocation location = ((IBreakpointLocationProperty) data.bpDmc.getProperty("Location")) //$NON-NLS-1$
                .getValue();
        long address = location.getAddress();
        final String name = location.getSymbol() != null || address < 0 ? location.getSymbol()
                : data.threadDmc.getTask().getSymbolManager().getSymbolAt(address);
        return new ISymbolInfo() {
            public String getName() {
                return name;
            }

            public String getFilePath() {
                return location.getFile();
            }

            public int getLineNumber() {
                return location.getLine();
            }
        };
    }
}
