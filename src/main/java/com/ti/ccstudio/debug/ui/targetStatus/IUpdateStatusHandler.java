package com.ti.ccstudio.debug.ui.targetStatus;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IDspUser;

/**
 * Receives the requests of a TargetEventHandler to read the status registers of a core again.
 */
public interface IUpdateStatusHandler
{
    /**
     * @param tdm the core whose indicators are updated
     * @param srcDspUser the user the change comes from
     * @param updateAll read the registers of all indicators, not only those of srcDspUser
     * @param force update even if srcDspUser is not the core's own user
     */
    void updateStatus(ThreadDMContext tdm, IDspUser srcDspUser, boolean updateAll, boolean force);
}
