/*
 * Shows the debugged target configuration as a tree with a Name column (component name and icon)
 * and a Value column (an indicator's current value, with its tooltip). One TargetData serves as
 * the tree's content provider, supplies the values and reports changes; it is also put in
 * TreeObject's static targetData, through which nodes find their core's status infos. Each change
 * report becomes a refresh on the UI thread, and a reload also expands the whole tree. Icons are
 * made once per name and disposed with the view.
 */
package com.ti.ccstudio.debug.ui.targetStatus.view;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusInfo;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The Target Status view: the debugged target configuration's tree, with each core's indicators
 * and their values.
 */
public class TargetStatusView extends ViewPart implements TargetData.TargetDataChangeListener
{
    private TreeViewer viewer;
    private TargetData data;
    /**
     * Icons by name. computeIfAbsent stores nothing when the mapping returns null, so a name
     * without a descriptor is looked up again each time the label is asked for.
     */
    private final Map<String, Image> images = new HashMap<String, Image>();

    @Override
    public void createPartControl(Composite parent)
    {
        viewer = new TreeViewer(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.getTree().setHeaderVisible(true);
        column("Name", 250, new ColumnLabelProvider() //$NON-NLS-1$
        {
            @Override
            public String getText(Object element)
            {
                return ((TreeObject) element).getName();
            }

            @Override
            public Image getImage(Object element)
            {
                return image(((TreeObject) element).getIconName());
            }
        });
        column("Value", 150, new ColumnLabelProvider() //$NON-NLS-1$
        {
            @Override
            public String getText(Object element)
            {
                // Only indicator nodes have a status info, so every other row's Value cell is the
                // empty string, as is an indicator whose value is still null.
                TargetStatusInfo info = statusInfo((TreeObject) element);
                Object value = info == null ? null : data.getPropertyValue(info);
                return value == null ? "" : value.toString(); //$NON-NLS-1$
            }

            @Override
            public String getToolTipText(Object element)
            {
                TargetStatusInfo info = statusInfo((TreeObject) element);
                return info == null ? null : info.getTooltipText();
            }
        });
        // Without tooltip support the viewer never asks the label providers for getToolTipText.
        ColumnViewerToolTipSupport.enableFor(viewer);
        viewer.addFilter(new ViewerFilter()
        {
            @Override
            public boolean select(Viewer v, Object parentElement, Object element)
            {
                // Only indicator nodes can be hidden; a core, board or other node is shown
                // whatever its visible flag says.
                return ((TreeObject) element).getType() != TreeObject.Type.INDICATOR || ((TreeObject) element).isVisible();
            }
        });
        data = new TargetData();
        // The label providers reach the data through TreeObject.getStatusInfo, which reads this
        // static field, so it is set before setInput builds the first rows; dispose clears it only
        // while it still holds this view's data, so a later view's data stays.
        TreeObject.targetData = data;
        viewer.setContentProvider(data);
        viewer.setInput(getViewSite());
        data.addChangeListener(this);
    }

    private void column(String title, int width, ColumnLabelProvider labelProvider)
    {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(labelProvider);
    }

    /** The status info an indicator node shows: its core's indicator of that name. */
    private static TargetStatusInfo statusInfo(TreeObject node)
    {
        // For a non-indicator node, or a parent whose getStatusInfo gives null, infos stays null
        // and the loop runs over an empty array.
        TargetStatusInfo[] infos = node.getType() == TreeObject.Type.INDICATOR ? node.getParent().getStatusInfo() : null;
        for (TargetStatusInfo info : infos == null ? new TargetStatusInfo[0] : infos)
        {
            if (info.getName().equals(node.getName()))
            {
                return info;
            }
        }
        return null;
    }

    private Image image(String iconName)
    {
        if (iconName == null)
        {
            return null;
        }
        return images.computeIfAbsent(iconName, name -> {
            // The icon name is appended to the folder as given; a missing descriptor gives a null
            // image and so no icon.
            ImageDescriptor descriptor = CCSDebugUIPlugin.getImageDescriptor("icons/targetStatus/" + name); //$NON-NLS-1$
            return descriptor == null ? null : descriptor.createImage();
        });
    }

    @Override
    public void dataChanged()
    {
        refresh(false);
    }

    @Override
    public void reloadData()
    {
        refresh(true);
    }

    private void refresh(boolean expand)
    {
        // asyncExec runs the refresh on the UI thread whatever thread reports the change; by then
        // the view may be closed, hence the disposed check.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            if (!viewer.getControl().isDisposed())
            {
                viewer.refresh();
                if (expand)
                {
                    viewer.expandAll();
                }
            }
        });
    }

    @Override
    public void setFocus()
    {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose()
    {
        // Stops change reports first, so no new refresh is queued for this view once it is gone.
        data.removeChangeListener(this);
        if (TreeObject.targetData == data)
        {
            TreeObject.targetData = null;
        }
        for (Image image : images.values())
        {
            if (image != null)
            {
                image.dispose();
            }
        }
        super.dispose();
    }
}
