package com.ti.ccstudio.debug.internal.ui.breakpoint.utils;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;

public final class EditorUtils {

    /**
     * @return the file system path of the editor's file, or null if the input is not a local file
     */
    public static String getEditorFilePath(IEditorInput input) {
        IPath path = null;
        if (input instanceof IFileEditorInput) {
            path = ((IFileEditorInput) input).getFile().getLocation();
        } else if (input instanceof IPathEditorInput) {
            path = ((IPathEditorInput) input).getPath();
        } else if (input instanceof IURIEditorInput) {
            java.net.URI uri = ((IURIEditorInput) input).getURI();
            if (uri != null && "file".equals(uri.getScheme())) { //$NON-NLS-1$
                return new File(uri).getPath();
            }
        }
        return path != null ? path.toOSString() : null;
    }
}
