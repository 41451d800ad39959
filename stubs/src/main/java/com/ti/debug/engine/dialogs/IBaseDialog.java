/* Stand-in for the debug server's message for the user, shown by the client. */
package com.ti.debug.engine.dialogs;

import com.ti.debug.engine.events.types.ISimpleEventSource;

public interface IBaseDialog {
    enum IconType {
        ICON_STOP, ICON_EXCLAMATION, ICON_INFORMATION, ICON_QUESTION
    }

    String getTitle();

    String getMessage();

    IconType getIcon();

    /** @return true for the first client to claim the dialog; it must then show it */
    boolean setDisplayed();

    /** Answers with the default response and closes the dialog. */
    void dismiss();

    /** Raised once when the dialog is answered or withdrawn by the server. */
    ISimpleEventSource onDismissed();
}
