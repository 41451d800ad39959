package com.ti.ccstudio.debug.ui.targetStatus.statusBar;

import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusContributionItem;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusInfo;

import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The target status part of a workbench window's status line: a composite holding the
 * indicators of the selected core, one column each, separated by lines.
 */
public class CCSStatusBar extends ContributionItem
{
    private Composite control;
    private volatile List<TargetStatusInfo> status;

    public CCSStatusBar()
    {
        super("com.ti.ccstudio.debug.ui.targetStatus.statusBar"); //$NON-NLS-1$
    }

    /**
     * Creates the composite; the status line calls this again whenever it is rebuilt, so the
     * indicators shown are filled in again.
     */
    @Override
    public void fill(Composite parent)
    {
        control = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(0, false);
        layout.marginHeight = 0;
        control.setLayout(layout);
        fillItems();
    }

    private void fillItems()
    {
        for (Control child : control.getChildren())
        {
            child.dispose();
        }
        int count = 0;
        List<TargetStatusInfo> items = status;
        for (TargetStatusInfo info : items == null ? new TargetStatusInfo[0] : items.toArray(new TargetStatusInfo[0]))
        {
            if (info.getStatusCI() != null && info.isVisibleInStatusBar())
            {
                if (count++ > 0)
                {
                    new Label(control, SWT.SEPARATOR).setLayoutData(new GridData(SWT.NONE, SWT.FILL, false, true));
                    count++;
                }
                info.getStatusCI().fill(control);
            }
        }
        ((GridLayout) control.getLayout()).numColumns = count;
    }

    /** The composite the indicators are put in; null until the status line has been filled. */
    public Composite getControl()
    {
        return control;
    }

    /** The indicators of the selected core. */
    public void setStatus(List<TargetStatusInfo> status)
    {
        this.status = status;
    }

    /** Shows the indicators' current values; runs in the UI thread. */
    @Override
    public void update()
    {
        List<TargetStatusInfo> items = status;
        if (control == null || control.isDisposed() || items == null)
        {
            return;
        }
        // An indicator chosen or dropped in the preferences since the items were filled in
        // makes them be filled in again.
        boolean refill = false;
        for (TargetStatusInfo info : items.toArray(new TargetStatusInfo[0]))
        {
            TargetStatusContributionItem ci = info.getStatusCI();
            if (ci != null)
            {
                refill |= ci.isIn(control) != info.isVisibleInStatusBar();
                ci.update();
            }
        }
        if (refill)
        {
            fillItems();
        }
        control.layout(true);
        control.getParent().layout(true);
    }
}
