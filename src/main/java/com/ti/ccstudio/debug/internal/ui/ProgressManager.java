/*
 * Shows server-side progress tasks as Eclipse jobs in the workbench progress UI. A started event
 * creates a DSJob and records it in activeTasks. Changed events push a new percentage and
 * sub-activity into that job. A completed event removes the job from the map and ends it. Each
 * DSJob runs a polling loop on its job thread that copies changed state into its progress monitor
 * until completeTask wakes it, while a timer-driven queue keeps at most MAX_UI_JOBS jobs scheduled
 * at once.
 */
package com.ti.ccstudio.debug.internal.ui;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.service.contexts.ProgressTaskDMContext;
import com.ti.ccstudio.debug.service.events.AppTerminatedEvent;
import com.ti.ccstudio.debug.service.events.ProgrssTaskChangedEvent;
import com.ti.ccstudio.debug.service.events.ProgrssTaskCompletedEvent;
import com.ti.ccstudio.debug.service.events.ProgrssTaskStartedEvent;
import com.ti.ccstudio.debug.ui.internal.CCSSessionListener;
import com.ti.ccstudio.debug.ui.internal.ICCSDsfSessionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.internal.IPreferenceConstants;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * This class handles progress task events from the server and
 * shows each progress task as a job whose progress is updated on a regular basis.
 */
public class ProgressManager implements ICCSDsfSessionListener {
    /**
     * These fields save and restore the workbench run-in-background preference. The first DSJob,
     * and any later one created while dsRunInBackground is false, saves the current value in
     * globalRunInBackground and turns the preference off. Each finished job stores the value it
     * sees at that moment in dsRunInBackground.
     */
    boolean firstShot = true;
    boolean dsRunInBackground = false;
    boolean globalRunInBackground;
    CCSSessionListener sessionListener;

    // Delay after a job completes before its slot is given to a waiting job.
    static final int WAIT_FOR_DEFERRED_UI_JOB_TO_BE_SCHEDULED = 1000;
    // Time between two checks whether a progress is dirty.
    static final int POLL_INTERVAL = 100;
    /**
     * Upper bound on scheduledJobs. For example, the 51st concurrent task waits in waitingJobs
     * until a slot is released.
     */
    static final int MAX_UI_JOBS = 50;

    /**
     * Job for one progress task. Event threads write its fields under the object's lock, the job
     * thread reads them in run, and completeTask ends the loop through wait/notify.
     */
    class DSJob extends Job {
        ProgressTaskDMContext taskContext;

        // Current percentage.
        int percentDone;
        
        // Previous percentage, used to report only the work done since the last update.
        int percentDonePrevious;

        // Current percentage has changed or subActivity or not.
        // If it is dirty then GUI will be updated.
        boolean dirty;

        String remainingName;
        String subActivity;
        String error;

        // Whether the total amount of work is known; otherwise the progress
        // is rendered as unknown.
        boolean totalIsAvailable;
        
        // Use synchronized wait/notify to update progress.
        boolean completed;

        /**
         * The last step of the constructor is limitedSchedule, so the job is already scheduled or
         * queued before the started-event handler stores it in activeTasks.
         */
        DSJob(ProgressTaskDMContext c) {
            super(c.name);

            taskContext = c;
            // A user job can be shown in a progress dialog unless run-in-background is on, which
            // is why the preference is forced off below.
            setUser(true);

            remainingName = "";
            totalIsAvailable = c.hasProgressCompleted;
            completed = false;
            
            if (firstShot || !dsRunInBackground) {
            	firstShot = false;
                IPreferenceStore ps = WorkbenchPlugin.getDefault().getPreferenceStore();
                globalRunInBackground = ps.getBoolean(IPreferenceConstants.RUN_IN_BACKGROUND);
                ps.setValue(IPreferenceConstants.RUN_IN_BACKGROUND, false);
            }
                   
            // start job
            limitedSchedule(this);
        }

        // Override Job.run() method.
        @Override
		protected IStatus run(IProgressMonitor monitor) {
            // With a known total the monitor gets 100 units, so a percentage maps directly to
            // units of work.
            int total = totalIsAvailable ? 100 : IProgressMonitor.UNKNOWN;
            boolean userCancelled = false;
            monitor.beginTask(taskContext.name, total);

            while (!completed) {
                // Cancellation is passed to the task only when the task allows it. The loop keeps
                // polling until the completed event arrives, and userCancelled is kept for the
                // status check below.
                if (taskContext.canCancel && monitor.isCanceled()) {
                    userCancelled = true;
                    taskContext.cancel();
                }

                synchronized (this) {
                    if (dirty) {
                        if (total != IProgressMonitor.UNKNOWN) {
                            // Only the change since the last report is passed, because the monitor
                            // adds up worked units; going from 10 to 30 percent reports 20.
                            monitor.internalWorked(percentDone - percentDonePrevious);
                        }
                        percentDonePrevious = percentDone;

                        monitor.subTask(getFullName());
                    }

                    // Waiting on the job's own lock releases it so updateProgress and completeTask
                    // can run, and completeTask's notify ends the wait early. Otherwise the loop
                    // wakes every POLL_INTERVAL ms, and interrupts are ignored.
                    try { this.wait(POLL_INTERVAL); } catch (InterruptedException ex) {}
                }
            }
           
            IStatus ret = org.eclipse.core.runtime.Status.OK_STATUS;

            // An error status is returned only when the reported error is exactly "User Canceled"
            // and the cancel did not come from this job's monitor. Every other outcome returns OK.
            if (error != null && !error.equals("") && error.equals("User Canceled") && !userCancelled) {
                ret = new Status(IStatus.ERROR, "com.ti.ccstudio.debug.ui", 
                		1, error, null);
            }
 
            IPreferenceStore ps = WorkbenchPlugin.getDefault().getPreferenceStore();
            // This value decides whether the next DSJob saves the preference and forces it off
            // again. The preference is switched back on only if it was on when it was saved.
            dsRunInBackground = ps.getBoolean(IPreferenceConstants.RUN_IN_BACKGROUND);
            
            if(globalRunInBackground) {            	
            	ps.setValue(IPreferenceConstants.RUN_IN_BACKGROUND, true);
            }
            
            return ret;
        }

        /**
         * For sub-activity "Loading" and task name "core0" this gives "Loading(core0)". With no
         * task name it gives "Loading ", and a task that cannot be cancelled gets "(Cannot be
         * canceled)" appended.
         */
        synchronized String getFullName()
        {
            String subtask = " ";
            if (taskContext.taskName != null && taskContext.taskName.length() > 0)
            {
                subtask = "(" + taskContext.taskName + ")";
            }
        	String fullName = subActivity + subtask;
            if (!taskContext.canCancel)
                fullName += "(Cannot be canceled)";
            return fullName;
        }

        /**
         * The slot is released first, then the job is marked completed under its lock and
         * notified. The caller then blocks in join until run has returned.
         */
        void completeTask(String error) {
            jobCompleted(this);
            if (!completed) {
                synchronized (this) {
                    completed = true;
                    this.error = error;
                    this.notify();
                }

                try { this.join(); } catch (InterruptedException ex) {}
            }
        }

        /**
         * Sets dirty only when the percentage or the sub-activity differs from the stored value.
         */
        synchronized void updateProgress(int newPercentDone, String newSubActivity) {
            if (newPercentDone != percentDone) {
                percentDone = newPercentDone;
                dirty = true;
            }

            if (!newSubActivity.equals(subActivity)) {
                subActivity = newSubActivity;
                dirty = true;
            }
        }
    }

    // Map between ProgressTaskDMContext and an instance of DSJob
    HashMap<ProgressTaskDMContext, DSJob> activeTasks = new HashMap<ProgressTaskDMContext, DSJob>();

    public ProgressManager() {
        sessionListener = new CCSSessionListener(this);
    }

    public void init() {
        sessionListener.init();
    }

    public void shutdown() {
        sessionListener.shutdown();
        // Cancelling the timer drops any pending slot releases, so no waiting job is scheduled
        // after shutdown.
        timer.cancel();
    }

    @Override
	public void connectToSession(final DsfSession session) {
        session.addServiceEventListener(this, null);
    }

    @Override
	public void disconnectFromSession(final DsfSession session) {
        if (session != null && session.isActive()) {
            try {
                // The listener is removed on the session's executor thread, where DSF runs session
                // calls. If the executor refuses the task, the exception is ignored and the
                // listener stays registered.
                session.getExecutor().execute(new Runnable()
                {
                    @Override
					public void run() {
                        if (session.isActive()) {
                            session.removeServiceEventListener(ProgressManager.this);
                        }
                    }
                });
            } catch (RejectedExecutionException e) { }
        }
    }

    @DsfServiceEventHandler
    public void handleEvent(AppTerminatedEvent event) {
        if (CCSDebugPlugin.DEBUG)
            CCSDebugPlugin.debug("UI app ended :", IDebugFilter.PROGRESS_TASK);
    }

    @DsfServiceEventHandler
    public void handleEvent(ProgrssTaskStartedEvent event) {
        if (CCSDebugPlugin.DEBUG)
            CCSDebugPlugin.debug("UI received started:" + event.getDMContext().name, IDebugFilter.PROGRESS_TASK);

        ProgressTaskDMContext c = event.getDMContext();

        // A second start for an equal context replaces the job stored in the map.
        activeTasks.put(c, new DSJob(c));
    }

    @DsfServiceEventHandler
    public void handleEvent(ProgrssTaskCompletedEvent event) {
        if (CCSDebugPlugin.DEBUG)
            CCSDebugPlugin.debug("UI received complited:" + event.getDMContext().name, IDebugFilter.PROGRESS_TASK);

        ProgressTaskDMContext c = event.getDMContext();
        // Removing the entry first means later changed events for this context find no job and are
        // dropped.
        DSJob job = activeTasks.remove(c);
        if (job != null) {
            job.completeTask(event.getError());
        }
    }

    @DsfServiceEventHandler
    public void handleEvent(ProgrssTaskChangedEvent event) {
        if (CCSDebugPlugin.DEBUG)
            CCSDebugPlugin.debug("UI received changed:" + event.getDMContext().name, IDebugFilter.PROGRESS_TASK);

        // Events for contexts with no active job, such as ones already completed, are ignored.
        DSJob job = activeTasks.get(event.getDMContext());
        if (job != null) {
            job.updateProgress(event.getPercentDone(), event.getSubActivity());
        }
    }

    /**
     * Both lists are synchronized because event threads and the timer thread change them.
     */
    List<DSJob> scheduledJobs = Collections.synchronizedList(new ArrayList<DSJob>());
    List<DSJob> waitingJobs = Collections.synchronizedList(new ArrayList<DSJob>());
    Timer timer = new Timer();

    /**
     * Schedules at once while fewer than MAX_UI_JOBS are scheduled; otherwise appends to the end
     * of the waiting list.
     */
    void limitedSchedule(final DSJob job) {
        if (scheduledJobs.size() < MAX_UI_JOBS) {
            scheduledJobs.add(job);
            job.schedule(0);
        } else {
            waitingJobs.add(job);
        }
    }

    void jobCompleted(final DSJob job) {
        if (scheduledJobs.contains(job)) {
            // The slot stays taken for WAIT_FOR_DEFERRED_UI_JOB_TO_BE_SCHEDULED ms after
            // completion. Then the job leaves scheduledJobs and the oldest waiting job goes
            // through limitedSchedule, so one completion frees room for at most one waiting job.
            timer.schedule(new TimerTask()
            {
                @Override
				public void run() {
                    scheduledJobs.remove(job);
                    if (waitingJobs.size() > 0) {
                        try {
                            limitedSchedule(waitingJobs.remove(0));
                        } catch (Exception ex) {}
                    }
                }
            }, WAIT_FOR_DEFERRED_UI_JOB_TO_BE_SCHEDULED);
        } else if (waitingJobs.contains(job)) {
            // A job still in the queue was never scheduled, so it only has to leave waitingJobs.
            try {
                waitingJobs.remove(job);
            } catch (Exception ex) {}
        }
    }
}
