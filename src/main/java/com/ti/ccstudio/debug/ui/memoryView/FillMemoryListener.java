package com.ti.ccstudio.debug.ui.memoryView;

import com.ti.debug.engine.events.types.IStringEventListener;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

/**
 * Completes a fill memory request: an error text from the target is shown in the Fill Memory error
 * dialog and fails the request monitor.
 */
class FillMemoryListener implements IStringEventListener
{
    private final DataRequestMonitor<Object> rm;

    FillMemoryListener(Query<Object> query, DataRequestMonitor<Object> rm)
    {
        this.rm = rm;
    }

    @Override
    public void onEvent(String error)
    {
        if ( error != null && error.length() > 0 )
        {
            rm.setStatus(new Status(IStatus.ERROR, "com.ti.ccstudio.debug.ui", error)); //$NON-NLS-1$
            Display.getDefault().asyncExec(new FillMemoryErrorRunnable(this, error));
        }
        rm.done();
    }
}
