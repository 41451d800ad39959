package com.ti.ccstudio.debug.ui.targetStatus;

import com.ti.ccstudio.debug.ui.targetStatus.statusBar.CCSStatusBar;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Puts a target status bar in the status line of each workbench window, with the
 * TargetStatusIndicator that fills it, from the start of the workbench on.
 */
@SuppressWarnings("restriction")
public class TargetStatusStartup implements IStartup, IWindowListener
{
    /** The indicators by window; used in the UI thread only. */
    private static final Map<IWorkbenchWindow, TargetStatusIndicator> indicators = new HashMap<IWorkbenchWindow, TargetStatusIndicator>();

    @Override
    public void earlyStartup()
    {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().asyncExec(() -> {
            workbench.addWindowListener(this);
            for (IWorkbenchWindow window : workbench.getWorkbenchWindows())
            {
                windowOpened(window);
            }
        });
    }

    /** The indicator of the window; null if the window has none. */
    public static TargetStatusIndicator getIndicator(IWorkbenchWindow window)
    {
        return indicators.get(window);
    }

    /** The status line of the window; null if it has none. */
    public static IStatusLineManager getStatusLineManager(IWorkbenchWindow window)
    {
        return window instanceof WorkbenchWindow ? ((WorkbenchWindow) window).getStatusLineManager() : null;
    }

    @Override
    public void windowOpened(IWorkbenchWindow window)
    {
        IStatusLineManager statusLine = getStatusLineManager(window);
        if (statusLine != null && !indicators.containsKey(window))
        {
            CCSStatusBar statusBar = new CCSStatusBar();
            statusLine.add(statusBar);
            statusLine.update(true);
            indicators.put(window, new TargetStatusIndicator(window, statusBar));
        }
    }

    @Override
    public void windowClosed(IWorkbenchWindow window)
    {
        TargetStatusIndicator indicator = indicators.remove(window);
        if (indicator != null)
        {
            indicator.dispose();
        }
    }

    @Override
    public void windowActivated(IWorkbenchWindow window)
    {
    }

    @Override
    public void windowDeactivated(IWorkbenchWindow window)
    {
    }
}
