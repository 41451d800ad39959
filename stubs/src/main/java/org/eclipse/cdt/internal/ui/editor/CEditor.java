/* Stand-in for CDT's CEditor: a plain text editor for C/C++ source files. */
package org.eclipse.cdt.internal.ui.editor;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IWorkingCopy;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.editors.text.TextEditor;

public class CEditor extends TextEditor {

	public CEditor() {
		setEditorContextMenuId("#CEditorContext");
		setRulerContextMenuId("#CEditorRulerContext");
	}

	/** The edited workspace file as a C model element, or null for a file outside the workspace. */
	public IWorkingCopy getInputCElement() {
		IFile file = getEditorInput() == null ? null : getEditorInput().getAdapter(IFile.class);
		return file == null ? null : CoreModel.getDefault().getWorkingCopy(file);
	}
}
