package com.ti.ccstudio.debug.ui.debug.view.commands;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.IVurtualDMContainer;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.DebugUIUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;

/**
 * Abstract handler class to reduce duplication of code in handlers of commands for the debug view layout actions.
 *
 */
public abstract class BaseDebugViewLayoutHandler extends AbstractHandler
{
	/**
	 * Runs on the session's DSF executor, once per selected application with a live session. The
	 * set holds that application's selected threads and may be empty when requiresSelectedThread
	 * returns false.
	 */
	protected abstract void executeAppCommand(ApplicationService appService, Set<ThreadDMContext> selectedThreadParents);

	/**
	 * Returns true if the command requires a CPU/Thread to be selected.
	 * Sub classes may override this method.
	 */
	protected boolean requiresSelectedThread()
    {
		return true;
	}

	@Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
		try
		{
			Map<ApplicationDMContext, Set<ThreadDMContext>> map = DebugUIUtils.getSelectedAppAndThreadContexts();

			Iterator<Map.Entry<ApplicationDMContext, Set<ThreadDMContext>>> iterator = map.entrySet().iterator();
			// The user is asked once for the whole selection, and only if something is selected.
			// Declining cancels the command for every application.
			if (iterator.hasNext())
			{
			    if (!confirmExecution())
			    {
			        return null;
			    }
			}

			while (iterator.hasNext())
			{
			    final Map.Entry<ApplicationDMContext, Set<ThreadDMContext>> entry = iterator.next();

			    final ApplicationDMContext app = entry.getKey();
			    final String sessionId = app.getSessionId();
                final DsfSession session = DsfSession.getSession(sessionId);
                // Applications whose session has already ended are skipped without a message.
                if (session == null)
                {
                    continue;
                }

                DsfExecutor executor = session.getExecutor();
                // A shut-down executor would reject the task, so that application is skipped as
                // well.
                if (executor == null || executor.isShutdown())
                {
                    continue;
                }

                // The command is queued on the session executor, so execute returns before any
                // application command has run.
                executor.execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        DsfServicesTracker tracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(), sessionId);
                        if (tracker != null)
                        {
                            ApplicationService appService = tracker
                                .getService(ApplicationService.class);
                            if (appService != null)
                            {
                                executeAppCommand(appService, entry.getValue());
                            }
                            // Each task creates its own tracker and releases it once its command
                            // is done.
                            tracker.dispose();
                        }
                    }
                });
			}
		}
		catch (CoreException e)
		{
			CCSDebugPlugin.log(e);
		}
	    return null;
    }

	@Override
	public boolean isEnabled()
	{
		Map<ApplicationDMContext, Set<ThreadDMContext>> map = null;
		try
		{
			map = DebugUIUtils.getSelectedAppAndThreadContexts();
		}
		catch (CoreException e)
		{
		}

		// A failure to read the selection counts as an empty selection, which disables the
		// command.
		if (map == null || map.size() == 0)
		{
			return false;
		}

		if (!requiresSelectedThread())
		{
			return true;
		}

		// at least one application must have a selected thread
		Iterator<Map.Entry<ApplicationDMContext, Set<ThreadDMContext>>> iterator = map.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<ApplicationDMContext, Set<ThreadDMContext>> entry = iterator.next();
			if (entry.getValue().size() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the specified thread contexts all belong to the same group,
	 * that group is an autoload group, and they are all of its visible threads.
	 */
	protected boolean theseAreAllThreadsOfAutoloadGroup(Set<ThreadDMContext> selectedThreadParents)
    {
        if (selectedThreadParents == null)
        {
            return false;
        }
        if (selectedThreadParents.size() < 1)
        {
            return false;
        }

        // Set order is unspecified, so any element can supply the group. Every other thread must
        // then hold that same group instance, since the check below compares references.
        IVurtualDMContainer vurtualGroup = selectedThreadParents.iterator().next().getGroup();

        if (!(vurtualGroup instanceof ContainerXDMContext))
        {
            return false;
        }
        ContainerXDMContext realGroup = (ContainerXDMContext) vurtualGroup;
        if (!realGroup.isAutoload())
        {
            return false;
        }

        Iterator<ThreadDMContext> iterator = selectedThreadParents.iterator();
        while (iterator.hasNext())
        {
            ThreadDMContext t = iterator.next();
            if (realGroup != t.getGroup())
            {
                return false;
            }
        }

        // Only the counts are compared. Once every selected thread is known to be in the group, an
        // equal count is taken to mean all visible threads are selected.
        if ((realGroup.getVisibleThreads().length) != selectedThreadParents.size())
        {
            return false;
        }

        return true;
    }

    /**
     * Prompt the user with a dialog box to confirm execution of the command.
     * Override this method to control if the user is prompted.
     * @return true if the user decides to execute the command
     */
    protected boolean confirmExecution()
    {
        return true;
    }

}
