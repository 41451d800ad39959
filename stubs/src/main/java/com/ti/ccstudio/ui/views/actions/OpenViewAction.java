/* Stand-in for the IDE's open-view actions: opens a URL with the workbench's browser support. */
package com.ti.ccstudio.ui.views.actions;

import java.net.URL;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenViewAction {
    /**
     * Opens the URL in the browser with that id, made with the IWorkbenchBrowserSupport style bits,
     * name and tooltip. A failure is shown in an error dialog unless suppressErrorMessage.
     */
    public static void openBrowser(URL url, boolean suppressErrorMessage, String browserId, int style,
            String name, String tooltip) {
        try {
            PlatformUI.getWorkbench().getBrowserSupport().createBrowser(style, browserId, name, tooltip).openURL(url);
        } catch (PartInitException e) {
            if (!suppressErrorMessage)
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        "Open Browser", e.getMessage()); //$NON-NLS-1$
        }
    }
}
