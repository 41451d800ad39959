package com.ti.ccstudio.debug.internal.breakpoint.utils;

import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.breakpoint.Messages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Texts that name a breakpoint in the Breakpoints view.
 */
public final class BreakpointLabelUtils {
    /** Whether file names are shown with their full path. */
    public static boolean isShowQualifiedNames = false;

    /** @return true if the breakpoint is set at a source file and line */
    public static boolean hasLocationLabel(CCSBreakpoint bp) {
        return getFilePath(bp) != null && bp.getMarker().getAttribute(IMarker.LINE_NUMBER, -1) > 0;
    }

    /**
     * @return the breakpoint's file and line (or its marker message when it has none), followed by
     *         the core it is attached to
     */
    public static String getBreakpointText(CCSBreakpoint bp, boolean qualified) {
        String text;
        String file = getFilePath(bp);
        if (hasLocationLabel(bp)) {
            text = NLS.bind(Messages.Breakpoint__LineLabel, qualified ? file : new Path(file).lastSegment(),
                    bp.getMarker().getAttribute(IMarker.LINE_NUMBER, -1));
        } else {
            text = CCSBreakpointUtils.getMarkerMessage(bp);
        }
        return text + getIdentityPostfix(bp);
    }

    /** @return " [core]" for a breakpoint attached to a core, else an empty string */
    public static String getIdentityPostfix(CCSBreakpoint bp) {
        String thread = CCSBreakpointUtils.getAttachedThread(bp);
        return thread != null ? NLS.bind(Messages.Breakpoint__AttachedPostfix, thread) : ""; //$NON-NLS-1$
    }

    private static String getFilePath(CCSBreakpoint bp) {
        IMarker marker = bp.getMarker();
        return marker != null ? marker.getAttribute(CCSBreakpoint.ATTR_DS_FILE_PATH, (String) null) : null;
    }
}
