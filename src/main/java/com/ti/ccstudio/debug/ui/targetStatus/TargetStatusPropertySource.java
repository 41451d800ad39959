/*
 * Adapts Debug view elements to a read-only Properties view source that asks the active window's
 * TargetStatusIndicator for both the descriptors and the values. The factory looks up the
 * indicator, passes it the open Properties page, and wraps it in a new source; the setter and
 * reset methods do nothing.
 */
package com.ti.ccstudio.debug.ui.targetStatus;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * The Properties view's source for a core selected in the Debug view: the values of its status
 * indicators, as the window's TargetStatusIndicator reads them.
 */
public class TargetStatusPropertySource implements IPropertySource
{
    /** Adapts the Debug view's elements to their target status property source. */
    public static class Factory implements IAdapterFactory
    {
        @Override
        public <T> T getAdapter(Object adaptableObject, Class<T> adapterType)
        {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            TargetStatusIndicator indicator = window == null ? null : TargetStatusStartup.getIndicator(window);
            // Returns null when no window is active, the window has no indicator, or another
            // adapter type is asked for.
            if (indicator == null || adapterType != IPropertySource.class)
            {
                return null;
            }
            // The values arrive after the selection; the open Properties view is refreshed then.
            IViewPart view = window.getActivePage() == null ? null : window.getActivePage().findView(IPageLayout.ID_PROP_SHEET);
            // The page is handed over only when the Properties view is open and currently shows a
            // PropertySheetPage; otherwise no page is passed.
            if (view instanceof PropertySheet && ((PropertySheet) view).getCurrentPage() instanceof PropertySheetPage)
            {
                indicator.setPropertyPage((PropertySheetPage) ((PropertySheet) view).getCurrentPage());
            }
            // The source keeps no values of its own, so each lookup reads whatever the indicator
            // holds at that moment.
            return adapterType.cast(new TargetStatusPropertySource(indicator));
        }

        @Override
        public Class<?>[] getAdapterList()
        {
            // Must stay in step with the adapter type checked in getAdapter.
            return new Class<?>[] { IPropertySource.class };
        }
    }

    private final TargetStatusIndicator indicator;

    TargetStatusPropertySource(TargetStatusIndicator indicator)
    {
        this.indicator = indicator;
    }

    @Override
    public Object getEditableValue()
    {
        return null;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        return indicator.getPropertyDescriptor();
    }

    @Override
    public Object getPropertyValue(Object id)
    {
        return indicator.getPropertyValue(id);
    }

    @Override
    public boolean isPropertySet(Object id)
    {
        // Reports no property as set, in line with the empty reset and set methods.
        return false;
    }

    @Override
    public void resetPropertyValue(Object id)
    {
    }

    @Override
    public void setPropertyValue(Object id, Object value)
    {
    }
}
