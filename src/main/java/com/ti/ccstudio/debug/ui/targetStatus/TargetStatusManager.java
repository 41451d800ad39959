package com.ti.ccstudio.debug.ui.targetStatus;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.targetStatus.statusBar.TargetStatusBarPreferencePage;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Reads the target status data file once, in a job started on first use, and tells its listeners
 * when it is done.
 */
public enum TargetStatusManager
{
    INSTANCE;

    /** Launch configuration attribute: the ids (see getIndicatorId) of the indicators the Target Status view shows. */
    private static final String ATTR_VISIBLE_INDICATORS = "com.ti.ccstudio.debug.ui.targetStatus.visibleIndicators"; //$NON-NLS-1$

    public interface ITargetStatusManagerInitListener
    {
        void onTargetStatusManagerInitComplete();
    }

    private final List<ITargetStatusManagerInitListener> initListeners = new CopyOnWriteArrayList<ITargetStatusManagerInitListener>();
    private final Map<ILaunchConfiguration, String[]> visibleIndicatorsCache = Collections.synchronizedMap(new HashMap<ILaunchConfiguration, String[]>());
    private volatile TargetStatusXMLParser parser;
    private final Job initJob;

    TargetStatusManager()
    {
        initJob = new Job("Target Status: read the indicators") //$NON-NLS-1$
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                try (InputStream in = TargetStatusManager.class.getResourceAsStream("targetStatus.xml")) //$NON-NLS-1$
                {
                    parser = new TargetStatusXMLParser(in);
                }
                catch (Exception e)
                {
                    return new Status(IStatus.ERROR, "com.ti.ccstudio.debug.ui", "Cannot read the target status data", e); //$NON-NLS-1$ //$NON-NLS-2$
                }
                for (ITargetStatusManagerInitListener listener : initListeners)
                {
                    listener.onTargetStatusManagerInitComplete();
                }
                return Status.OK_STATUS;
            }
        };
        initJob.setSystem(true);
        initJob.schedule();
    }

    public boolean isInitialized()
    {
        return parser != null;
    }

    /** The parser of the data file; waits while it is being read. */
    public TargetStatusXMLParser getXMLParser()
    {
        try
        {
            initJob.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return parser;
    }

    public void addInitListener(ITargetStatusManagerInitListener listener)
    {
        initListeners.add(listener);
    }

    /** The launch configuration of the core's debug session; null if none. */
    public static ILaunchConfiguration getLaunchConfiguration(ThreadDMContext tdm)
    {
        ApplicationDMContext app = DMContexts.getAncestorOfType(tdm, ApplicationDMContext.class);
        return app == null || app.getLaunch() == null ? null : app.getLaunch().getLaunchConfiguration();
    }

    /**
     * The ids of the indicators that the launch configuration lets the Target Status view show;
     * null if it does not restrict them. Cached per configuration.
     */
    public String[] getTargetStatusViewConfigurationVisibleIndicators(ILaunchConfiguration lc)
    {
        synchronized (visibleIndicatorsCache)
        {
            if (!visibleIndicatorsCache.containsKey(lc))
            {
                String[] ids = null;
                try
                {
                    List<String> list = lc.getAttribute(ATTR_VISIBLE_INDICATORS, (List<String>) null);
                    ids = list == null ? null : list.toArray(new String[0]);
                }
                catch (CoreException e)
                {
                    CCSDebugUIPlugin.log(e.getStatus());
                }
                visibleIndicatorsCache.put(lc, ids);
            }
            return visibleIndicatorsCache.get(lc);
        }
    }

    /** Forgets the cached indicators of the configuration, so they are read again on the next launch. */
    public void removeStatusBarVisibleIndcatorsCache(ILaunchConfiguration lc)
    {
        visibleIndicatorsCache.remove(lc);
    }

    /** The id of an indicator of a core: the core's isa and type and the indicator's name. */
    public static String getIndicatorId(TargetContext context, String name)
    {
        String[] id = new String[1];
        String[] type = new String[1];
        TargetStatusXMLParser.getProcessorInfo(context.dspUser, id, type);
        return id[0] + TargetStatusBarPreferencePage.PREFIX_ID_SEP + type[0] + TargetStatusBarPreferencePage.PREFIX_ID_SEP + name;
    }
}
