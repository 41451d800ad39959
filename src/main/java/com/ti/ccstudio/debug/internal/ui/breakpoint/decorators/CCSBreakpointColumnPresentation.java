/*
 * Column ids and headers come from the parser singleton's array, which is read when an instance is
 * built. Each instance is both a column presentation and the factory for it, and the factory makes
 * a fresh instance per request. Every available column is shown at first, and widths are fixed by
 * column id.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.decorators;

import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos.ColumnLabelInfo;
import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.parsers.ColumnLabelXmlParser;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation2;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Columns of the Breakpoints view, as listed in the columns XML. It is also the factory the
 * view's input adapts to.
 */
@SuppressWarnings("restriction")
public class CCSBreakpointColumnPresentation implements IColumnPresentation2, IColumnPresentationFactory {
    public static final String ID = "com.ti.ccstudio.debug.CCSBreakpointColumnPresentation"; //$NON-NLS-1$
    /** The column showing the breakpoint's image and identity. */
    public static final String DEFAULT_COLUMN_ID = "Identity"; //$NON-NLS-1$
    public static final String ADDRESS_COLUMN_ID = "Address"; //$NON-NLS-1$

    /**
     * Shares the parser's array, which is parsed once per process; if the XML could not be read,
     * it is empty and the view gets no columns.
     */
    private final ColumnLabelInfo[] fColumns = ColumnLabelXmlParser.getInstance().getColumnLabelInfo();

    public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
        // Returns a new instance per call instead of this; every instance reads the same shared
        // column array.
        return new CCSBreakpointColumnPresentation();
    }

    public String getColumnPresentationId(IPresentationContext context, Object element) {
        return ID;
    }

    public void init(IPresentationContext context) {
    }

    public void dispose() {
    }

    public String[] getAvailableColumns() {
        String[] ids = new String[fColumns.length];
        for (int i = 0; i < ids.length; i++) {
            // A column's id is its name attribute, in the order the XML lists the columns.
            ids[i] = fColumns[i].fName;
        }
        return ids;
    }

    public String[] getInitialColumns() {
        return getAvailableColumns();
    }

    public String getHeader(String id) {
        for (ColumnLabelInfo info : fColumns) {
            if (info.fName.equals(id)) {
                // Linear search by name; an unknown id gets a null header.
                return info.fHeader;
            }
        }
        return null;
    }

    public ImageDescriptor getImageDescriptor(String id) {
        return null;
    }

    public String getId() {
        return ID;
    }

    public int getInitialColumnWidth(String id, int treeWidgetWidth, String[] visibleColumnIds) {
        // The Identity column starts 250 pixels wide and every other column 100, whatever the
        // tree's width.
        return DEFAULT_COLUMN_ID.equals(id) ? 250 : 100;
    }

    public boolean isOptional() {
        // Being optional lets the user switch this column layout off in the view.
        return true;
    }
}
