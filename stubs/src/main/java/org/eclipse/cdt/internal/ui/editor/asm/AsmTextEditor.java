/* Stand-in for CDT's AsmTextEditor: a plain text editor for assembly source files. */
package org.eclipse.cdt.internal.ui.editor.asm;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IWorkingCopy;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.editors.text.TextEditor;

public class AsmTextEditor extends TextEditor {

	public AsmTextEditor() {
		setEditorContextMenuId("#AsmEditorContext");
		setRulerContextMenuId("#AsmEditorRulerContext");
	}

	/** The edited workspace file as a C model element, or null for a file outside the workspace. */
	public IWorkingCopy getInputCElement() {
		IFile file = getEditorInput() == null ? null : getEditorInput().getAdapter(IFile.class);
		return file == null ? null : CoreModel.getDefault().getWorkingCopy(file);
	}
}
