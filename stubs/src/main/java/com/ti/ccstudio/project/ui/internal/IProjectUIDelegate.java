/*
 * Stand-in for the project UI's delegate interface, which the debugger implements. The debugger
 * contributes its delegate to the extension point com.ti.ccstudio.debug.stubs.projectUIDelegates
 * (element "delegate", attribute "class").
 */
package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import org.eclipse.swt.widgets.Composite;

public interface IProjectUIDelegate {
    String EXTENSION_POINT = "com.ti.ccstudio.debug.stubs.projectUIDelegates"; //$NON-NLS-1$

    IConnectionDiagnosticDelegate createConnectionDiagnosticDelegate(Composite parent);

    /** Tests a target's connection: verifies it with the connection's diagnostic command, or identifies the target. */
    interface IConnectionDiagnosticDelegate {
        boolean canVerifyConnection(Target target, SetupItem connection);

        boolean canIdentifyConnection(Target target, SetupItem connection);

        void start(Target target, SetupItem connection);
    }
}
