/*
 * Stand-in for the debug server's expression evaluator: decimal and 0x numbers, register names, symbols (their
 * address), + - * and parentheses.
 */
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IExpressionEvaluator {
    /** @param synchronous true answers on the caller's thread before returning, false on an engine thread */
    void requestEvaluation(String expression, IObjectEventListener<IExpressionEvaluationData> listener,
            boolean synchronous);
}
