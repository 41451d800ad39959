package com.ti.ccstudio.debug.internal.breakpoint.utils;

import com.ti.ccstudio.debug.CCSDsfSessions;
import com.ti.ccstudio.debug.CCSUtil;
import com.ti.ccstudio.debug.internal.Pair;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.types.IObjectEventListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.ui.DebugUITools;

/**
 * Parsing and evaluation of the values entered for a breakpoint.
 */
public final class BreakpointUtils {
    private static final Pattern SOURCE_LOCATION = Pattern.compile("(.+):(\\d+)"); //$NON-NLS-1$
    private static final Pattern NUMERIC = Pattern.compile("0[xX][0-9a-fA-F]+|\\d+"); //$NON-NLS-1$

    /** @return the file and line of a "file:line" text, or null if it is not one */
    public static Pair<String, Integer> isSourceLocation(String text) {
        Matcher m = SOURCE_LOCATION.matcher(text.trim());
        return m.matches() ? new Pair<String, Integer>(m.group(1), Integer.valueOf(m.group(2))) : null;
    }

    /** @return true for a decimal or "0x" hex number */
    public static boolean isNumeric(String text) {
        return NUMERIC.matcher(text.trim()).matches();
    }

    /** @return the value of a text for which {@link #isNumeric(String)} is true */
    public static long convertToInteger(String text) {
        text = text.trim();
        return text.length() > 2 && (text.charAt(1) == 'x' || text.charAt(1) == 'X') ? Long.parseLong(
                text.substring(2), 16) : Long.parseLong(text);
    }

    /**
     * Evaluates the expression on the core of the current debug context, or else on the first core
     * of a debug session.
     * 
     * @return the value, or null if there is no core or the expression has an error
     */
    public static ILValue evaluateExpression(String expression) {
        ThreadDMContext threadDmc = getEvaluationThread();
        if (threadDmc == null) {
            return null;
        }
        final ILValue[] result = new ILValue[1];
        threadDmc.getTask().getExpressionEvaluator().requestEvaluation(expression,
                new IObjectEventListener<IExpressionEvaluationData>() {
                    public void onEvent(IExpressionEvaluationData data) {
                        result[0] = data.getLValue();
                    }
                }, true);
        return result[0];
    }

    private static ThreadDMContext getEvaluationThread() {
        ThreadDMContext threadDmc = DebugUIUtils.getDebugThreadDMContext(DebugUITools.getDebugContext());
        if (threadDmc != null) {
            return threadDmc;
        }
        for (DsfSession session : CCSDsfSessions.instance().getSessions()) {
            for (ThreadDMContext t : CCSUtil.getThreadContexts(session)) {
                return t;
            }
        }
        return null;
    }
}
