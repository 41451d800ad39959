/* Stand-in for the debug server's target error message, which may retry on its own. */
package com.ti.debug.engine.dialogs;

public interface ITargetErrorMessageDialog extends IMessageDialog {
    boolean getCanAutoRetry();

    boolean getAutoRetry();

    /** While on, the server retries every second and withdraws the dialog once the retry succeeds. */
    void setAutoRetry(boolean autoRetry);
}
