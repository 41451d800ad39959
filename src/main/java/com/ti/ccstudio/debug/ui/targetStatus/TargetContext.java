package com.ti.ccstudio.debug.ui.targetStatus;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The target status data of one core: its user and task, the router it is reached through (if
 * any) and its status indicators.
 */
public class TargetContext
{
    public String id;
    public ThreadDMContext threadDMContext;
    public IDspUser dspUser;
    public IDspTask dspTask;

    // Router (sub-path) data, set only for a core reached through a router
    public IDspUser routerDspUser;
    public IDspTask routerDspTask;
    public int subpathPort;
    public String subpathType;
    public String routerProcId;
    public String routerProcType;

    public List<TargetStatusInfo> statusInfo = new ArrayList<TargetStatusInfo>();
    public TargetEventHandler eventHandler;
    public TargetEventHandler routerEventHandler;

    private volatile boolean initialized;

    /** The null context: no core. */
    public TargetContext()
    {
    }

    public TargetContext(String id, ThreadDMContext tdm, TargetEventHandler eventHandler)
    {
        this.id = id;
        this.threadDMContext = tdm;
        this.dspUser = tdm.getUser();
        this.dspTask = tdm.getTask();
        this.eventHandler = eventHandler;
    }

    public TargetContext(String id, int subpathPort, String subpathType, ThreadDMContext tdm, TargetEventHandler eventHandler,
            TargetEventHandler routerEventHandler, ThreadDMContext router, String routerProcId, String routerProcType)
    {
        this(id, tdm, eventHandler);
        this.subpathPort = subpathPort;
        this.subpathType = subpathType;
        this.routerEventHandler = routerEventHandler;
        this.routerDspUser = router.getUser();
        this.routerDspTask = router.getTask();
        this.routerProcId = routerProcId;
        this.routerProcType = routerProcType;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setInitialized()
    {
        initialized = true;
    }

    /**
     * Stops listening to the target.
     */
    public void dispose()
    {
        if (eventHandler != null)
        {
            eventHandler.dispose();
            eventHandler = null;
        }
        if (routerEventHandler != null)
        {
            routerEventHandler.dispose();
            routerEventHandler = null;
        }
    }
}
