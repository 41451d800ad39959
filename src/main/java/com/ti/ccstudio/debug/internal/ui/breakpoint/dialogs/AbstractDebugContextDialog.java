/*
 * Builds the dialog's title, a label and a bordered check-box tree, then hands the tree to the
 * subclass to fill. On OK the subclass applies the checked items, and the dialog closes only when
 * that succeeds. initializeControls runs after fTree is created, so subclasses can rely on it
 * there.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * A dialog listing debug contexts in a tree of check boxes.
 */
public abstract class AbstractDebugContextDialog extends Dialog {
    protected Tree fTree;

    protected AbstractDebugContextDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Attach to Debug Contexts"); //$NON-NLS-1$
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.NONE).setText("Debug contexts:"); //$NON-NLS-1$
        // SWT.CHECK gives every tree item its own check box.
        fTree = new Tree(area, SWT.CHECK | SWT.BORDER);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.widthHint = 300;
        data.heightHint = 200;
        fTree.setLayoutData(data);
        // Called only after fTree exists and has its layout data, so the subclass fills a ready
        // widget.
        initializeControls();
        return area;
    }

    @Override
    protected void okPressed() {
        // When storeData returns false, the dialog stays open so the user can change the
        // selection.
        if (storeData()) {
            super.okPressed();
        }
    }

    /** Fills {@link #fTree}. */
    protected abstract void initializeControls();

    /** Applies the checked items; returns false to keep the dialog open. */
    protected abstract boolean storeData();
}
