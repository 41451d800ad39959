/* Stand-in for the project UI utilities: the project the user is working on. */
package com.ti.ccstudio.project.ui.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ProjectUIUtils {
    /**
     * The project of the active window's selection (its first element, adapted to a resource), or
     * else of the active editor's input; null if neither has one. Call on the UI thread.
     */
    public static IProject findContextProject() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null)
            return null;
        ISelection selection = window.getSelectionService().getSelection();
        if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
            IResource resource = Adapters.adapt(((IStructuredSelection)selection).getFirstElement(), IResource.class);
            if (resource != null)
                return resource.getProject();
        }
        IEditorPart editor = window.getActivePage() == null ? null : window.getActivePage().getActiveEditor();
        IResource resource = editor == null ? null : Adapters.adapt(editor.getEditorInput(), IResource.class);
        return resource == null ? null : resource.getProject();
    }
}
