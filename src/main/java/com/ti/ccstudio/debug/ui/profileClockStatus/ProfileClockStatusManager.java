package com.ti.ccstudio.debug.ui.profileClockStatus;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusStartup;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Shows the profile clock of the selected core in the status line of each workbench window while
 * the user has made it visible (View Profile Clock), and follows it as the core runs and halts.
 */
public enum ProfileClockStatusManager implements IDebugContextListener, ISimpleEventListener
{
    INSTANCE;

    /** The clock item of each window; used in the UI thread only. */
    private final Map<IWorkbenchWindow, StatusLineContributionItem> items = new HashMap<IWorkbenchWindow, StatusLineContributionItem>();
    private IDspUser listened;
    private boolean listening;

    /**
     * Shows or removes the clock after a change of the clock state of the given cores.
     */
    public void updateProfileClock(ThreadDMContext[] threadDmcs)
    {
        PlatformUI.getWorkbench().getDisplay().asyncExec(this::refresh);
    }

    @Override
    public void debugContextChanged(DebugContextEvent event)
    {
        PlatformUI.getWorkbench().getDisplay().asyncExec(this::refresh);
    }

    /** The listened core ran, halted or restarted. */
    @Override
    public void onEvent()
    {
        PlatformUI.getWorkbench().getDisplay().asyncExec(this::refresh);
    }

    private void refresh()
    {
        if (!listening)
        {
            listening = true;
            DebugUITools.getDebugContextManager().addDebugContextListener(this);
        }
        ThreadDMContext tdm = DebugUIUtils.getActiveDebugThreadDMContext();
        IDspUser user = tdm != null && tdm.isProfileClockVisible() ? tdm.getUser() : null;
        if (user != listened)
        {
            if (listened != null)
            {
                listened.onStateChanged().removeISimpleEventListener(this);
            }
            if (user != null)
            {
                user.onStateChanged().addISimpleEventListener(this);
            }
            listened = user;
        }
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
        {
            IStatusLineManager statusLine = TargetStatusStartup.getStatusLineManager(window);
            StatusLineContributionItem item = items.get(window);
            if (statusLine == null || (user == null && item == null))
            {
                continue;
            }
            if (user == null)
            {
                statusLine.remove(items.remove(window));
                statusLine.update(true);
            }
            else
            {
                if (item == null)
                {
                    item = new StatusLineContributionItem("com.ti.ccstudio.debug.ui.profileClock", 24); //$NON-NLS-1$
                    items.put(window, item);
                    statusLine.add(item);
                    statusLine.update(true);
                }
                item.setText("Clock: " + user.getProfileClock() + (user.isProfileClockEnabled() ? "" : " (disabled)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
    }
}
