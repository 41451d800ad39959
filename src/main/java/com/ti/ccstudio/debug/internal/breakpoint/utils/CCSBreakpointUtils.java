package com.ti.ccstudio.debug.internal.breakpoint.utils;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.CCSDsfSessions;
import com.ti.ccstudio.debug.CCSUtil;
import com.ti.ccstudio.debug.internal.breakpoint.BreakpointTargetData;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.ui.breakpoint.NewBpMenuException;
import com.ti.ccstudio.debug.internal.ui.breakpoint.utils.BreakpointUIUtils;
import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos.DefaultPropertyInfo;
import com.ti.ccstudio.debug.service.contexts.BreakpointDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IBreakpoint;
import com.ti.debug.engine.IBreakpointLocationProperty;
import com.ti.debug.engine.IBreakpointProperties;
import com.ti.debug.engine.IBreakpointProperty;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

/**
 * Attaching the debugger's breakpoints to cores and setting them there.
 */
public final class CCSBreakpointUtils {

    /** @return the full path name of the core the breakpoint is attached to, or null */
    public static String getAttachedThread(CCSBreakpoint bp) {
        IMarker marker = bp.getMarker();
        return marker != null ? marker.getAttribute(CCSBreakpoint.ATTR_THREAD, (String) null) : null;
    }

    /**
     * Attaches the breakpoint to the core of that full path name, and sets it on that core when the
     * core is in a debug session.
     */
    public static void attachThread(CCSBreakpoint bp, String threadName) {
        try {
            bp.resetData();
            bp.getMarker().setAttribute(CCSBreakpoint.ATTR_THREAD, threadName);
            bp.getData();
        } catch (CoreException e) {
            CCSDebugPlugin.log(e);
        }
    }

    /** @return the breakpoint's marker message, or an empty string */
    public static String getMarkerMessage(CCSBreakpoint bp) {
        IMarker marker = bp.getMarker();
        return marker != null ? marker.getAttribute(IMarker.MESSAGE, "") : ""; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** @return the core of that full path name in a debug session, or null */
    public static ThreadDMContext findThread(String name) {
        for (DsfSession session : CCSDsfSessions.instance().getSessions()) {
            for (ThreadDMContext threadDmc : CCSUtil.getThreadContexts(session)) {
                if (name.equals(threadDmc.getDisplayName())) {
                    return threadDmc;
                }
            }
        }
        return null;
    }

    /**
     * Creates the breakpoint on the core at the breakpoint's location, with the property values of
     * the template when one is given.
     */
    public static BreakpointTargetData setOnCore(CCSBreakpoint bp, ThreadDMContext threadDmc,
            BreakpointTargetData template) {
        IBreakpoint dsBp = threadDmc.getTask().getBreakpointManager().createBreakpoint(false);
        if (template != null) {
            IBreakpointProperties properties = dsBp.getProperties();
            IBreakpointProperties from = template.bpDmc.getBreakpoint().getProperties();
            for (int i = 0; i < from.getCount(); i++) {
                copyValues(from.getItem(i), from.getItem(i).getName(), properties, threadDmc);
            }
            dsBp.setProperties(properties);
        }
        String location = bp.getMarker().getAttribute(CCSBreakpoint.ATTR_LOCATION, ""); //$NON-NLS-1$
        BreakpointUIUtils.setDefaultPropertyValues(dsBp,
                new DefaultPropertyInfo[] { new DefaultPropertyInfo("Location", location) }, threadDmc); //$NON-NLS-1$
        dsBp.setEnabled(bp.getMarker().getAttribute(org.eclipse.debug.core.model.IBreakpoint.ENABLED, true));
        return new BreakpointTargetData(threadDmc, new BreakpointDMContext(threadDmc.getBreakpointManagerDMContext(),
                dsBp));
    }

    private static void copyValues(IBreakpointProperty from, String name, IBreakpointProperties to,
            ThreadDMContext threadDmc) {
        IBreakpointProperty property = BreakpointUIUtils.getProperty(to, name);
        if (property == null || from instanceof IBreakpointLocationProperty) {
            return;
        }
        try {
            BreakpointUIUtils.setPropertyValue(property, from.getValueText(), threadDmc);
        } catch (NewBpMenuException e) {
            CCSDebugPlugin.log(e);
        }
        IBreakpointProperties sub = from.getSubProperties();
        for (int i = 0; i < sub.getCount(); i++) {
            copyValues(sub.getItem(i), name + "." + sub.getItem(i).getName(), to, threadDmc); //$NON-NLS-1$
        }
    }
}
