/* Stand-in for the debug server's message with its own buttons. */
package com.ti.debug.engine.dialogs;

public interface IMessageDialog extends IBaseDialog {
    int getNumButtons();

    String getButtonLabel(int index);

    int getDefaultButton();

    /** Answers with the button and closes the dialog. */
    void setButtonResponse(int index);
}
