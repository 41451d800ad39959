package com.ti.ccstudio.debug.ui.targetStatus;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.events.data.IMemoryChangedEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

/**
 * Listens to a core (or to the router a core is reached through) and asks the handler to read
 * the core's status registers again when the core runs, halts or restarts, or when its memory or
 * a register is written.
 */
public class TargetEventHandler implements ISimpleEventListener, IObjectEventListener<IMemoryChangedEventData>
{
    private final ThreadDMContext tdm;
    private final IDspUser dspUser;
    private final IDspTask dspTask;
    private final IUpdateStatusHandler handler;

    /**
     * @param tdm the core whose indicators are updated
     * @param dspUser the core, or the router, listened to
     * @param dspTask the task of dspUser
     */
    public TargetEventHandler(ThreadDMContext tdm, IDspUser dspUser, IDspTask dspTask, IUpdateStatusHandler handler)
    {
        this.tdm = tdm;
        this.dspUser = dspUser;
        this.dspTask = dspTask;
        this.handler = handler;
        dspUser.onStateChanged().addISimpleEventListener(this);
        dspTask.getMemoryAccess().onMemoryChanged().addIObjectEventListener(this);
    }

    /** The core ran, halted or restarted. */
    @Override
    public void onEvent()
    {
        update();
    }

    /** Memory or a register was written. */
    @Override
    public void onEvent(IMemoryChangedEventData data)
    {
        update();
    }

    private void update()
    {
        // A router's change is not the core's own, so it is forced through.
        handler.updateStatus(tdm, dspUser, false, !dspUser.equals(tdm.getUser()));
    }

    public void dispose()
    {
        dspUser.onStateChanged().removeISimpleEventListener(this);
        dspTask.getMemoryAccess().onMemoryChanged().removeIObjectEventListener(this);
    }
}
