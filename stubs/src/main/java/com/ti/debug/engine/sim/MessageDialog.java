/* Part of the debug server stand-in: a message for the user, answered by a client or withdrawn by the server. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.dialogs.IMessageDialog;
import com.ti.debug.engine.dialogs.ITargetErrorMessageDialog;
import com.ti.debug.engine.events.types.ISimpleEventSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MessageDialog implements IMessageDialog {
    private final String fTitle, fMessage;
    private final IconType fIcon;
    private final String[] fButtons;
    private final int fDefault;
    private final CountDownLatch fAnswered = new CountDownLatch(1);
    private final EventSource<Object> fDismissed = new EventSource<>();
    private int fResponse = -1;
    private boolean fDisplayed;

    MessageDialog(String title, String message, IconType icon, String[] buttons, int defaultButton) {
        fTitle = title;
        fMessage = message;
        fIcon = icon;
        fButtons = buttons;
        fDefault = defaultButton;
    }

    /** Records the first answer and tells the clients. */
    void answer(int button) {
        synchronized (this) {
            if (fResponse >= 0)
                return;
            fResponse = button;
        }
        fAnswered.countDown();
        fDismissed.fire(null);
    }

    /** @return the answer, or -1 if none came within the time */
    int await(long millis) throws InterruptedException {
        return fAnswered.await(millis, TimeUnit.MILLISECONDS) ? getButtonResponse() : -1;
    }

    @Override
    public String getTitle() {
        return fTitle;
    }

    @Override
    public String getMessage() {
        return fMessage;
    }

    @Override
    public IconType getIcon() {
        return fIcon;
    }

    @Override
    public synchronized boolean setDisplayed() {
        boolean first = !fDisplayed;
        fDisplayed = true;
        return first;
    }

    /** Answers with the last button (No, Cancel). */
    @Override
    public void dismiss() {
        answer(fButtons.length - 1);
    }

    @Override
    public ISimpleEventSource onDismissed() {
        return fDismissed;
    }

    @Override
    public int getNumButtons() {
        return fButtons.length;
    }

    @Override
    public String getButtonLabel(int index) {
        return fButtons[index];
    }

    @Override
    public int getDefaultButton() {
        return fDefault;
    }

    @Override
    public void setButtonResponse(int index) {
        answer(index);
    }

    synchronized int getButtonResponse() {
        return fResponse;
    }

    /** A connection error; with auto retry on, the server retries while the dialog is open. */
    static class TargetError extends MessageDialog implements ITargetErrorMessageDialog {
        private volatile boolean fAutoRetry;

        TargetError(String title, String message) {
            super(title, message, IconType.ICON_STOP, new String[] { "Retry", "Cancel" }, 0);
        }

        @Override
        public boolean getCanAutoRetry() {
            return true;
        }

        @Override
        public boolean getAutoRetry() {
            return fAutoRetry;
        }

        @Override
        public void setAutoRetry(boolean autoRetry) {
            fAutoRetry = autoRetry;
        }
    }
}
