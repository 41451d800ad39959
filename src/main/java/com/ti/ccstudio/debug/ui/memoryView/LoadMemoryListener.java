package com.ti.ccstudio.debug.ui.memoryView;

import com.ti.debug.engine.events.types.IStringEventListener;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

/**
 * Completes a load memory request: an error text from the target is shown in the Load Memory error
 * dialog and fails the request monitor.
 */
class LoadMemoryListener implements IStringEventListener
{
    private final DataRequestMonitor<Object> rm;

    LoadMemoryListener(Query<Object> query, DataRequestMonitor<Object> rm)
    {
        this.rm = rm;
    }

    @Override
    public void onEvent(String error)
    {
        if ( error != null && error.length() > 0 )
        {
            rm.setStatus(new Status(IStatus.ERROR, "com.ti.ccstudio.debug.ui", error)); //$NON-NLS-1$
            Display.getDefault().asyncExec(new LoadMemoryErrorRunnable(this, error));
        }
        rm.done();
    }
}
