package com.ti.ccstudio.debug.ui.targetStatus;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * One indicator in the status bar: an icon and a text with a tooltip. The values may be set from
 * any thread; update() shows them and must run in the UI thread.
 */
public class TargetStatusContributionItem extends ContributionItem
{
    private volatile String text = ""; //$NON-NLS-1$
    private volatile String toolTipText;
    private volatile Image image;
    private CLabel label;

    public TargetStatusContributionItem(String id)
    {
        super(id);
        setVisible(false);
    }

    @Override
    public void fill(Composite parent)
    {
        label = new CLabel(parent, SWT.SHADOW_NONE);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
        update();
    }

    @Override
    public void update()
    {
        if (label == null || label.isDisposed())
        {
            return;
        }
        boolean visible = isVisible();
        label.setText(visible && text != null ? text : ""); //$NON-NLS-1$
        // The images are created for each new value; the one replaced here is no longer used.
        Image shown = visible && image != null && !image.isDisposed() ? image : null;
        Image old = label.getImage();
        label.setImage(shown);
        if (old != null && old != shown)
        {
            old.dispose();
        }
        label.setToolTipText(visible ? toolTipText : null);
        ((GridData) label.getLayoutData()).exclude = !visible;
        label.setVisible(visible);
    }

    /** Whether the item is shown in the composite. */
    public boolean isIn(Composite parent)
    {
        return label != null && !label.isDisposed() && label.getParent() == parent;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setToolTipText(String toolTipText)
    {
        this.toolTipText = toolTipText;
    }

    public void setImage(Image image)
    {
        this.image = image;
    }
}
