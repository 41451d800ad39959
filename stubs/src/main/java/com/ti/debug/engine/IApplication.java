/* Stand-in for the debug server's application: one per debug session, configured from a target configuration file. */
package com.ti.debug.engine;

import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.IObjectEventSource;
import com.ti.debug.engine.events.types.ISimpleEventListener;

public interface IApplication {

    /** Why a configuration failed. */
    class InitializationException extends Exception {
        private static final long serialVersionUID = 1L;

        public InitializationException(String message) {
            super(message);
        }
    }

    /**
     * Reads the *.ccxml file and makes one core per CPU. Answers on another thread with null on success
     * or with the failure. A connection that is not a simulator raises a target error dialog first.
     */
    void configure(String ccxmlPath, IObjectEventListener<InitializationException> listener);

    boolean isConfigured();

    /** Halts and drops the cores; the listener is called on another thread when done. */
    void deConfigure(ISimpleEventListener listener);

    /** @return the cores in the order of the file, empty when not configured */
    IDspUser[] getDspUsers();

    /** Raised when the server has a message for the user. */
    IObjectEventSource<IBaseDialog> onMessageDialog();

    /** Raised when a long task (such as a program load) starts; attach to the task inside the callback. */
    IObjectEventSource<IProgressTask> onProgressTaskStarted();
}
