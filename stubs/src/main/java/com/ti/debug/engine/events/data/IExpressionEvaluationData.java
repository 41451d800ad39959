/* Stand-in for the debug server's result of an expression evaluation. */
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.ILValue;

public interface IExpressionEvaluationData {
    /** @return "" on success, else why the expression could not be evaluated */
    String getErrorMessage();

    /** @return the value, or null on error */
    IDspValue getTargetData();

    /** @return the value with its location (for a symbol), or null on error */
    ILValue getLValue();
}
