/*
 * Provides text and icons for breakpoints in a breakpoints view that has extra columns. CCS
 * breakpoints get their text from getBreakpointLabel. Other breakpoints show blank text in the
 * extra columns and the inherited label in the default column, and icons appear only in the
 * default column. getBreakpointLabel hands the property reads to CCSUtil.execute for the
 * breakpoint's debug session. It then blocks the calling thread for up to about five seconds until
 * completed() publishes the result. Column descriptions from ColumnLabelXmlParser name, for each
 * column, the primary properties that form the label and the info properties that form a suffix.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.decorators;

import com.ti.ccstudio.debug.CCSUtil;
import com.ti.ccstudio.debug.internal.breakpoint.BreakpointTargetData;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.breakpoint.Messages;
import com.ti.ccstudio.debug.internal.breakpoint.utils.BreakpointLabelUtils;
import com.ti.ccstudio.debug.internal.breakpoint.utils.CCSBreakpointUtils;
import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos.ColumnLabelInfo;
import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.parsers.ColumnLabelXmlParser;
import com.ti.ccstudio.debug.service.contexts.BreakpointDMContext;
import com.ti.ccstudio.debug.service.contexts.BreakpointManagerDMContext;
import com.ti.debug.engine.IBreakpointProperties;
import com.ti.debug.engine.IBreakpointProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreePath;

public class BreakpointLabelProvider extends org.eclipse.debug.internal.ui.model.elements.BreakpointLabelProvider {
    /**
     * Each instance asks the parser singleton for the column descriptions.
     */
    private ColumnLabelInfo[] fColumnLabelInfo = ColumnLabelXmlParser.getInstance().getColumnLabelInfo();
    /**
     * The table is static so that the static getBreakpointLabel can read it. Each construction
     * puts the parsed entries again, replacing entries that have the same name.
     */
    private static Map<String, ColumnLabelInfo> fColumnLookupTable = new HashMap<String, ColumnLabelInfo>();

    public BreakpointLabelProvider() {

        // Build the mapping table. This table will be used by the internal
        // method, getBreakpointLabel(...).
        for (ColumnLabelInfo info : fColumnLabelInfo) {
            // The table is keyed by fName, which getBreakpointLabel looks up with the column id.
            fColumnLookupTable.put(info.fName, info);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.debug.internal.ui.model.elements.BreakpointLabelProvider
     * #getLabel(org.eclipse.jface.viewers.TreePath,
     * org.eclipse.debug.internal.ui.viewers.model.provisional.
     * IPresentationContext, java.lang.String)
     */
    protected String getLabel(TreePath elementPath,
            IPresentationContext presentationContext, String columnId)
            throws CoreException {

        // The last segment of the path is the element being labelled.
        Object selected = elementPath.getLastSegment();

        if (selected instanceof CCSBreakpoint) {
            return getBreakpointLabel((CCSBreakpoint) selected, columnId);
        } else if (selected instanceof IBreakpoint
                   && columnId != null && !CCSBreakpointColumnPresentation.DEFAULT_COLUMN_ID.equals(columnId)) {
            return "";
        }

        return super.getLabel(elementPath, presentationContext, columnId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.debug.internal.ui.model.elements.BreakpointLabelProvider
     * #getLabel(org.eclipse.jface.viewers.TreePath,
     * org.eclipse.debug.internal.ui.viewers.model.provisional.
     * IPresentationContext, java.lang.String, int)
     */
    protected String getLabel(TreePath elementPath,
            IPresentationContext presentationContext, String columnId,
            int columnIndex) throws CoreException {

        // The column index is ignored, and the label depends only on the column id.
        return getLabel(elementPath, presentationContext, columnId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.debug.internal.ui.model.elements.BreakpointLabelProvider
     * #getImageDescriptor(org.eclipse.jface.viewers.TreePath,
     * org.eclipse.debug.internal.ui.viewers.model.provisional.
     * IPresentationContext, java.lang.String)
     */
    protected ImageDescriptor getImageDescriptor(TreePath elementPath,
            IPresentationContext presentationContext, String columnId)
            throws CoreException {

        // Icons appear only without columns or in the default column; other columns get no image.
        if (columnId == null || columnId.equals(CCSBreakpointColumnPresentation.DEFAULT_COLUMN_ID))
            return super.getImageDescriptor(elementPath, presentationContext, columnId);

        return null;
    }

    public static String getBreakpointLabel(final CCSBreakpoint bp, final String columnId) throws CoreException {
        // With no columns, or in the default column when the breakpoint has a location label, the
        // standard breakpoint text is used, with qualified names following the shared flag.
        if (columnId == null
                || (CCSBreakpointColumnPresentation.DEFAULT_COLUMN_ID.equals(columnId) && BreakpointLabelUtils.hasLocationLabel(bp))) {
            return BreakpointLabelUtils.getBreakpointText(bp, BreakpointLabelUtils.isShowQualifiedNames);
        }

        // Without an attached thread or target data, there is no live target to query. The default
        // column shows the marker message and other columns show the invalid-marker text.
        String threadName = CCSBreakpointUtils.getAttachedThread(bp);
        BreakpointTargetData data = bp.getData();
        if (threadName == null || data == null) {
            if (CCSBreakpointColumnPresentation.DEFAULT_COLUMN_ID.equals(columnId)) {
                return CCSBreakpointUtils.getMarkerMessage(bp);
            } else {
                return Messages.Breakpoint__InvalidMarkerLabel;
            }
        }

        // The session id of the breakpoint manager context selects the session that
        // CCSUtil.execute runs the reads for.
        final BreakpointManagerDMContext bpManagerDmc = data.threadDmc.getBreakpointManagerDMContext();
        final BreakpointDMContext bpDmc = data.bpDmc;
        final String sessionId = bpManagerDmc.getSessionId();

        // The lock, the one-element array and the flag are shared between this thread and the
        // runnable. The array lets the anonymous class store a result in a captured final local.
        final Object lock = new Object();
        final String[] result = new String[1];
        // Set once completed() has run, so that the caller never returns a label still being built.
        final AtomicBoolean done = new AtomicBoolean();

        CCSUtil.execute(sessionId,
                new CCSUtil.ExecutorRunnable() {
                    @Override
                    public void run(DsfExecutor executor, DsfServicesTracker tracker) {
                        String primaryId = null;
                        ColumnLabelInfo info = fColumnLookupTable.get(columnId);

                        // Primary properties are tried in order, and the first with a non-null
                        // value becomes the label. In the default column the identity postfix of
                        // the breakpoint is added.
                        for (String property : info.fPrimaryProperties.fProperties) {
                            IBreakpointProperty dsBpProperty = bpDmc.getProperty(property);
                            if (dsBpProperty != null) {
                                String value = bpDmc.getPropertyValue(dsBpProperty);
                                if (value != null) {
                                    primaryId = property;
                                    result[0] = (CCSBreakpointColumnPresentation.DEFAULT_COLUMN_ID.equals(columnId)) ?
                                                        value + BreakpointLabelUtils.getIdentityPostfix(bp) : value;
                                    break;
                                }
                            }
                        }

                        // With no primary value, result stays null and completed() chooses a
                        // fallback.
                        if (primaryId == null) {
                            return;
                        }

                        // When auto-select is off, the non-null info values are joined. For
                        // example, values A and B build " , A , B", substring(3) gives "A , B",
                        // and the label becomes "X (A , B)".
                        if (!info.fInfoProperties.fAutoSelect) {

                            String suffix = "";

                            for (String property : info.fInfoProperties.fProperties) {
                                IBreakpointProperty dsBpProperty = bpDmc.getProperty(property);
                                if (dsBpProperty != null) {
                                    String value = bpDmc.getPropertyValue(dsBpProperty);
                                    String lcValue = value != null ? value.toLowerCase() : null;
                                    // The overflow property is left out when its value is true or
                                    // false in any case, so only other values of it appear in the
                                    // suffix.
                                    if (!"Hardware Configuration.Type.Overflow".equals(property)
                                        || ("false".equals(lcValue) || "true".equals(lcValue)) == false) {
                                        if (value != null) {
                                            suffix += " , " + value;
                                        }
                                    }
                                }
                            }
                            if (suffix.length() > 0) {
                                suffix = " (" + suffix.substring(3) + ")";
                            }
                            result[0] += suffix;
                            return;
                        }

                        // Append the value of a single sub-property
                        IBreakpointProperty dsBpProperty = bpDmc.getProperty(primaryId);
                        IBreakpointProperties dsBpSubProperties = dsBpProperty.getSubProperties();
                        if (dsBpSubProperties.getCount() == 1) {
                            String value = bpDmc.getPropertyValue(dsBpSubProperties.getItem(0));
                            result[0] += " (" + value + ")";
                        }
                    }

                    @Override
                    public void completed() {
                        // Fallbacks when run set nothing: the marker message for the default
                        // column, the hex address for the address column (empty if reading it
                        // throws), and empty text for any other column.
                        if (result[0] == null) {
                            if (CCSBreakpointColumnPresentation.DEFAULT_COLUMN_ID.equals(columnId)) {
                                result[0] = CCSBreakpointUtils.getMarkerMessage(bp);
                            } else if (CCSBreakpointColumnPresentation.ADDRESS_COLUMN_ID.equals(columnId)) {
                                try {
                                    result[0] = bp.getAddress().toHexString();
                                } catch (Exception e) {
                                    result[0] = "";
                                }
                            } else {
                                result[0] = "";
                            }
                        }
                        // The flag is set before notify, so a waiter that wakes, or that checks
                        // before waiting, sees the finished result.
                        done.set(true);
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });

        int timeOut = 0;
        // Each wait lasts at most 100 ms and the count grows by 100 whether or not notify came
        // early. This makes 50 waits in all. Rechecking done means a notify sent before the wait
        // only costs one short wait.
        while (!done.get() && timeOut < 5000) {
            synchronized(lock) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    // keep the interrupt for the caller; the waits then end at once
                    Thread.currentThread().interrupt();
                }
                timeOut += 100;
            }
        }

        // After a timeout, null is returned instead of a label that may be partly built.
        return done.get() ? result[0] : null;
    }
}
