package com.ti.ccstudio.debug.internal.ui.breakpoint.dialogs;

import com.ti.ccstudio.debug.CCSDsfSessions;
import com.ti.ccstudio.debug.CCSUtil;
import com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.breakpoint.utils.CCSBreakpointUtils;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog to allow users to attach a selected breakpoint to one or more thread.
 */
public class AttachDebugContextDialog extends AbstractDebugContextDialog {
    ICCSBreakpoint[] fBps;

    public AttachDebugContextDialog(Shell parentShell, ICCSBreakpoint[] breakpoints) {
        super(parentShell);
        fBps = breakpoints;
    }

    @Override
    protected boolean storeData() {
        IBreakpointManager bpManager = DebugPlugin.getDefault().getBreakpointManager();

        // for each tree item that is checked clone the breakpoint and attach it
        // to a thread
        TreeItem[] items = fTree.getItems();
        boolean stored = true;
        for (ICCSBreakpoint bp : fBps) {
            boolean attached = false;
            for (TreeItem item : items) {
                if (item.getChecked()) {
                    // Each breakpoint gets one clone per checked thread, and then the original is
                    // removed if any clone was added. For example, 2 breakpoints and 3 checked
                    // threads give 6 new breakpoints and remove 2.
                    CCSBreakpoint clone = ((CCSBreakpoint) bp).clone(null);
                    // The item text is the name added in initializeControls.
                    CCSBreakpointUtils.attachThread(clone, item.getText());
                    try {
                        bpManager.addBreakpoint(clone);
                        attached = true;
                    } catch (CoreException e) {
                        CCSDebugUIPlugin.log(e);
                    }
                }
            }
            // remove original breakpoint
            try {
                if (attached)
                    bpManager.removeBreakpoint(bp, true);
            } catch (CoreException e) {
                // the dialog stays open: the original is still there beside its clones
                CCSDebugUIPlugin.log(e);
                stored = false;
            }
        }
        return stored;
    }

    @Override
    protected void initializeControls() {
        // First get the sessions 
        DsfSession[] sessions = CCSDsfSessions.instance().getSessions();
        
        // Then get the contexts.
        // Note: this will only process the first session
        if (sessions.length > 0) {
            // Gather the debug contexts in a local list
            // Note: we don't want to directly use tree items in the executor thread as this is UI code
            final List<String> contexts = new ArrayList<String>();
            // The flag set by the callback on the executor thread is read here on the calling
            // thread; setting it also publishes the filled list.
            final AtomicBoolean done = new AtomicBoolean();
            CCSUtil.execute(sessions[0].getId(), new CCSUtil.ExecutorRunnable() {
                @Override
                public void run(DsfExecutor executor, DsfServicesTracker tracker) {
                    ApplicationService appService = tracker.getService(ApplicationService.class);
                    appService.getCpuBeingDebugged(new DataRequestMonitor<ThreadDMContext[]>(executor, null) {
                        @Override
                        protected void handleCompleted() {
                            for (ThreadDMContext threadDmc : isSuccess() ? getData() : new ThreadDMContext[0]) {
                                // Only threads capable of execution control are offered, each
                                // listed under its breakpoint manager context name.
                                if (threadDmc.capableExecutionControl()) {
                                    String name = threadDmc.getBreakpointManagerDMContext().getName();
                                    contexts.add(name);
                                }
                            }
                            // The flag must be set before super.handleCompleted() so that the
                            // polling loop below can exit.
                            done.set(true);
                            super.handleCompleted();
                        }
                    });
                }
            });
            
            // wait for the executor to finish gathering the contexts
            while (!done.get()) {
                try {
                    // Polls every 500 ms until the callback sets the flag.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            for (String c : contexts) {
                // Tree items are created here on the calling thread, only after the executor has
                // filled the list.
                TreeItem item = new TreeItem(fTree, SWT.NONE);
                item.setText(c);
            }
        }
    }
}
