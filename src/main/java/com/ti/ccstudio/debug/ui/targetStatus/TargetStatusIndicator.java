package com.ti.ccstudio.debug.ui.targetStatus;

import com.ti.ccstudio.debug.CCSDsfSessions;
import com.ti.ccstudio.debug.CCSUtil;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.ThreadStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadTerminatedEvent;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.ccstudio.debug.ui.internal.CCSSessionListener;
import com.ti.ccstudio.debug.ui.internal.ICCSDsfSessionListener;
import com.ti.ccstudio.debug.ui.targetStatus.statusBar.CCSStatusBar;
import com.ti.ccstudio.debug.ui.targetStatus.statusBar.TargetStatusBarPreferencePage;
import com.ti.debug.engine.IDspMemory;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.xpcom.XPCOMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.progress.WorkbenchJob;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.w3c.dom.Node;

/**
 * This class controls the Target Status Indicator shown on status line and handle the target status update
 */
public class TargetStatusIndicator implements ICCSDsfSessionListener, IDebugContextListener, IPerspectiveListener, IUpdateStatusHandler,
        IPropertyChangeListener, TargetStatusManager.ITargetStatusManagerInitListener
{
    /**
     * Callback for one asynchronous register read. It holds everything handleRegisterUpdate needs,
     * because the result arrives after readRegister has returned.
     */
    private class MemRegAccessReader implements IObjectEventListener<IMemoryAccessEventData>
    {
        IDspUser dspUser;
        IDspValue dspValue;
        IDspMemory dspMem;
        IRegister reg;
        IRegister source;

        MemRegAccessReader(IDspUser dspUser, IDspValue dspValue, IDspMemory dspMem, IRegister reg, IRegister source)
        {
            this.dspUser = dspUser;
            this.dspValue = dspValue;
            this.dspMem = dspMem;
            this.reg = reg;
            this.source = source;
        }

        @Override
        public void onEvent(IMemoryAccessEventData data)
        {               // Read memory/register
            // Fills dspValue from the target at offset 0. The return code is passed on, and a
            // nonzero value, as an aborted request gives, makes handleRegisterUpdate hide the
            // related indicators.
            int retCode = dspMem.getDspValue(dspValue, 0);

            if (data.wasRequestAborted())
            {
                retCode = -1;
            }

            handleRegisterUpdate(dspUser, dspValue, reg, source, retCode);
        }
    }

    /**
     * Keyed by thread context and synchronized, because entries are added and removed from DSF
     * event handlers while jobs read them.
     */
    Map<ThreadDMContext, TargetContext> targetContexts = Collections.synchronizedMap(new HashMap<ThreadDMContext, TargetContext>());

    /**
     * Sentinel for "no active target"; activeContext is set back to it instead of null, and status
     * lookups skip it.
     */
    final TargetContext fNullContext = new TargetContext();
    TargetContext activeContext = fNullContext;

    WorkbenchJob updateJob;     // Updates the status bar controls
    PropertySheetPage propertyPage;

    /*
     * Time-out value to evaluate expression in the target
     */
    private static int TIME_OUT = 500;

    private CCSSessionListener fCCSSessionListener = null;      // Used to register/unregister listeners on active sessions

    private IDebugContextService fContextService = null;

    IWorkbenchWindow workbenchWindow;

    private IPreferenceStore fPrefStore;

    /*
     * Use for system-wide setting, it is a map with key of
     * com.ti.ccstudio.debug.ui.targetStatusBar.indicator. followed by the ISA family and ISA type
     * and the value of list of indicator ids.
     */
    private Map<String, ArrayList<String> > fSystemPreference = Collections.synchronizedMap(new HashMap<String, ArrayList<String> >());

    /**
     * The first two jobs are created once and reused. Callers cancel the job, store the arguments as
     * job properties and reschedule, so only the latest arguments are used. j_updateStatusInfoItems is
     * created anew for each preference change, so that no kind's change is lost; it holds the latest.
     */
    private Job j_debugContextActivated = null;
    private Job j_onTargetStatusManagerInitComplete = null;
    private Job j_updateStatusInfoItems = null;

    private CCSStatusBar statusBarControl;                    // Used to add contributions to

    /**
     * Construct a new manager.
     *
     * @param window the workbench window
     * @param statusBar the status bar
     */
    TargetStatusIndicator(final IWorkbenchWindow window, CCSStatusBar statusBar)
    {
        // Create the job which will update the UI elements associated with the Target Status Indicator
        updateJob = new WorkbenchJob("Status Update")   //$NON-NLS-1$
        {
            TargetContext context;

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor)
            {
                // The contribution items are rebuilt only when the active context has changed
                // since the last run; otherwise only the status values are refreshed.
                if (statusBarControl != null && activeContext != null)
                {
                    if (context == null || context.equals(activeContext) == false)
                    {
                        context = activeContext;
                        createContributionItems(statusBarControl.getControl());
                    }

                    statusBarControl.setStatus(activeContext.statusInfo);
                    statusBarControl.update();
                }
                if (propertyPage != null && propertyPage.getControl() != null && !propertyPage.getControl().isDisposed())
                {
                    propertyPage.refresh();
                }
                return Status.OK_STATUS;
            }
        };

        // Runs as a hidden system job at the lowest priority, because it only decorates the status
        // bar.
        updateJob.setSystem(true);
        updateJob.setPriority(Job.DECORATE);

        workbenchWindow = window;

        this.statusBarControl = statusBar;

        window.addPerspectiveListener(this);

        fCCSSessionListener = new CCSSessionListener(this);
        fCCSSessionListener.init();

        fContextService = DebugUITools.getDebugContextManager().getContextService(window);
        fContextService.addDebugContextListener(this);

        //***************************************************************************************************
        // Get the initial context.
        ThreadDMContext activeThreadDmc = DebugUIUtils.getActiveDebugThreadDMContext();

        // Only the thread contexts of the first existing session are registered here; later
        // threads arrive through ThreadStartedEvent.
        DsfSession[] existingSesions = CCSDsfSessions.instance().getSessions();
        if (existingSesions.length > 0)
        {
            for (ThreadDMContext tdm : CCSUtil.getThreadContexts(existingSesions[0]))
            {
                addSessionToDebugContext(tdm);
            }
        }

        // Registered before the initial activation so that a manager that is not ready yet can
        // trigger the activation again once it has finished initializing.
        TargetStatusManager.INSTANCE.addInitListener(this);

        debugContextActivated(activeThreadDmc);
        //***************************************************************************************************

        // Listen to the property changes for target status bar preferences
        fPrefStore = CCSDebugUIPlugin.getDefault().getPreferenceStore();
        fPrefStore.addPropertyChangeListener(this);
    }

    /**
     * Dispose the manager.
     */
    public void dispose()
    {
        // Stop listening to preference change
        fPrefStore.removePropertyChangeListener(this);

        fCCSSessionListener.shutdown();
        fCCSSessionListener = null;

        fContextService.removeDebugContextListener(this);
        fContextService = null;
        workbenchWindow.removePerspectiveListener(this);

        if (activeContext != null)
        {
            activeContext.dispose();
        }

        for (TargetContext context : targetContexts.values().toArray(new TargetContext[0]))
        {
            context.dispose();
        }

        if (j_debugContextActivated != null)
        {
            j_debugContextActivated.cancel();
        }

        if (j_onTargetStatusManagerInitComplete != null)
        {
            j_onTargetStatusManagerInitComplete.cancel();
        }

        if (j_updateStatusInfoItems != null)
        {
            j_updateStatusInfoItems.cancel();
        }

        updateJob.cancel();

        propertyPage = null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        final String PREFERENCE_PREFIX = "com.ti.ccstudio.debug.ui.targetStatusBar.indicator.";
        final String PREFERENCE_PREFIX_ID_SEP = TargetStatusBarPreferencePage.PREFIX_ID_SEP;
        final String PREFERENCE_ATTR_VALUE_SEP = TargetStatusBarPreferencePage.ATTR_VALUE_SEP;

        String property = event.getProperty();
        // Only keys of the form prefix + ISA family + PREFIX_ID_SEP + ISA type are handled, and
        // args[0] and args[1] depend on that form.
        if (property.startsWith(PREFERENCE_PREFIX) == false)
        {
            return;     // not what we expected
        }

        // The property/preference has been changed
        String oldValue = (String)event.getOldValue();
        String newValue = (String)event.getNewValue();

        if (newValue.equals(oldValue))
        {
            return; // Not really changed
        }

        // Get the properties
        String info = property.substring(PREFERENCE_PREFIX.length());   // with prefix removed
        // String.split treats the separator as a regular expression.
        String[] args = info.split(PREFERENCE_PREFIX_ID_SEP);   // CPU family and type

        String[] indicators = newValue.split(PREFERENCE_ATTR_VALUE_SEP);     // The indicators IDs

        // record the target status preference
        fSystemPreference.put(property, new ArrayList<String>(Arrays.asList(indicators)));

        updateStatusInfoItems(args[0], args[1], indicators);
    }

    private void updateStatusInfoItems(String isaFamily, String isaType, String[] newValues)
    {
        // A job of its own for each call: one Apply changes one key per kind, and each kind's change
        // must reach its running cores.
        {
            j_updateStatusInfoItems = new Job("TargetData: Update preference table")
            {
                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    Object af = this.getProperty(new QualifiedName("com.ti.ccstudio.debug.ui.targetStatus", "isaFamily"));
                    Object at = this.getProperty(new QualifiedName("com.ti.ccstudio.debug.ui.targetStatus", "isaType"));
                    Object nv = this.getProperty(new QualifiedName("com.ti.ccstudio.debug.ui.targetStatus", "newValues"));

                    String isaFamily = null;
                    String isaType = null;
                    String[] newValues = null;

                    if (af instanceof String)
                    {
                        isaFamily = (String) af;
                    }

                    if (at instanceof String)
                    {
                        isaType = (String) at;
                    }

                    if (nv instanceof String[])
                    {
                        newValues = (String[]) nv;
                    }

                    // A run whose properties are missing or of the wrong type does nothing.
                    if (isaFamily == null || isaType == null || newValues == null)
                    {
                        // Do nothing as the job has been canceled or there is no valid argument.
                        return Status.OK_STATUS;
                    }

                    String[] processorId = new String[1];
                    String[] processorType = new String[1];

                    ArrayList<String> newValuesList = new ArrayList<String>(Arrays.asList(newValues));

                    // Get the parser first, if it is still running, wait till it is done.
                    TargetStatusManager.INSTANCE.getXMLParser();

                    // Every context matching the processor family and type is updated
                    for (TargetContext targetContext : targetContexts.values().toArray(new TargetContext[0]))
                    {
                        TargetStatusXMLParser.getProcessorInfo(targetContext.dspUser, processorId, processorType);

                        if (isaFamily.equals(processorId[0]) && isaType.equals(processorType[0]))
                        {
                            for (TargetStatusInfo item : targetContext.statusInfo)
                            {
                                item.setVisibleInStatusBar(newValuesList.contains(item.getName()));
                            }

                            // Update status items visibility
                            if (activeContext.equals(targetContext))
                            {
                                // Visibility changes are applied to the bar right away only for
                                // the active context; other contexts use the new flags on their
                                // next update.
                                TargetStatusIndicator.this.updateStatus(targetContext.threadDMContext, targetContext.dspUser, true, false);
                            }
                        }
                    }

                    return Status.OK_STATUS;
                }
            };
            j_updateStatusInfoItems.setSystem(true);
        }

        j_updateStatusInfoItems.setProperty(new QualifiedName("com.ti.ccstudio.debug.ui.targetStatus", "isaFamily"), isaFamily);
        j_updateStatusInfoItems.setProperty(new QualifiedName("com.ti.ccstudio.debug.ui.targetStatus", "isaType"), isaType);
        j_updateStatusInfoItems.setProperty(new QualifiedName("com.ti.ccstudio.debug.ui.targetStatus", "newValues"), newValues);
        j_updateStatusInfoItems.schedule();
    }

    public void setPropertyPage(PropertySheetPage propertyPage)
    {
        this.propertyPage = propertyPage;
    }

    /**
     * This is necessary for setting up the property page.
     */
    public IPropertyDescriptor[] getPropertyDescriptor()
    {
        ArrayList<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();

        TargetContext context = getActiveTargetContext();
        if (context != null && !context.equals(fNullContext))
        {
            TargetStatusInfo[] statusInfo = null;

            List<TargetStatusInfo> statusInfoItems = context.statusInfo;
            if (statusInfoItems != null)
            {
                statusInfo = statusInfoItems.toArray(new TargetStatusInfo[0]);

                // Create a property descriptor for each status node indicator
                for (TargetStatusInfo statusItem : statusInfo)
                {
                    // Only indicators that already have a value get a property row.
                    if (statusItem.getValue() != null && statusItem.getValue().length() > 0)
                    {
                        // The TargetStatusInfo itself is the descriptor id; getPropertyValue
                        // depends on this to return its value.
                        PropertyDescriptor descriptor =
                            new PropertyDescriptor(statusItem, statusItem.getName());

                        descriptor.setDescription(statusItem.getTooltipText());

                        // Categories
                        Node indicator = statusItem.getIndicatorNode();
                        if (TargetStatusManager.INSTANCE.getXMLParser().isSubpathIndicator(indicator))
                        {
                            descriptor.setCategory("Router Sub-Path Status");
                        }
                        else
                        {
                            descriptor.setCategory("Target Status");
                        }

                        descriptors.add(descriptor);
                    }
                }
            }
        }

        return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
    }

    /**
     * This is necessary for setting up the property page.
     */
    public Object getPropertyValue(Object id)
    {
        if (id instanceof TargetStatusInfo)
        {
            return (((TargetStatusInfo)id).getValue());
        }
        return null;
    }

    /**
     * Update the status line manager.
     */
    private void updateStatusLineManager()
    {
        if (updateJob != null)
        {
            // Cancel then schedule merges bursts of requests into a single UI refresh.
            updateJob.cancel();
        }
        updateJob.schedule();
    }

    private void addSessionToDebugContext(ThreadDMContext tdm)
    {
        if (tdm == null)
        {
            return;
        }

        IDspUser dspUser = tdm.getUser();
        IDspTask dspTask = tdm.getTask();

        try
        {
            // A thread context is registered only once; repeated start events are ignored.
            if (targetContexts.get(tdm) == null)
            {
                TargetContext targetContext = null;
                String id = tdm.getTask().getFullPathName();
                TargetEventHandler targetEventHandler = new TargetEventHandler(tdm, dspUser, dspTask, this);

                ThreadDMContext physicalParent = tdm.getPhisicalParent();

                if (physicalParent == null) // no router connected
                {
                    targetContext = new TargetContext(id, tdm, targetEventHandler);
                }
                else
                {
                    boolean createRouterTargetContext = true;

                    String[] routerProcId = new String[1];
                    String[] routerProcType = new String[1];
                    TargetStatusXMLParser.getProcessorInfo(physicalParent.getUser(), routerProcId, routerProcType);
                    Node accessNode = RouterAccessXMLParser.getInstance().getAccessNode(routerProcId[0]);

                    int routerSubpathPort = tdm.getCPUWrapper().getSubpathPort();
                    String routerSubpathType = tdm.getCPUWrapper().getSubpathType();

                    if (accessNode != null)
                    {
                        String accessMethod = RouterAccessXMLParser.getInstance().getAccessMethod(accessNode);

                        // With the "parent" access method the router status is read through the
                        // router's own parent. If that parent is absent, a plain context without
                        // router data is created.
                        if (accessMethod.equalsIgnoreCase("parent"))
                        {
                            ThreadDMContext parentRouter = physicalParent.getPhisicalParent();
                            if (parentRouter != null)
                            {
                                physicalParent = parentRouter;
                            }
                            else
                            {
                                targetContext = new TargetContext(id, tdm, targetEventHandler);
                                createRouterTargetContext = false;
                            }
                        }
                    }

                    if (createRouterTargetContext)
                    {
                        // A second event handler watches the router's user and task, on which
                        // sub-path indicators are read.
                        TargetEventHandler parentEventHandler = new TargetEventHandler(tdm, physicalParent.getUser(), physicalParent.getTask(), this);
                        targetContext = new TargetContext(id, routerSubpathPort, routerSubpathType, tdm, targetEventHandler, parentEventHandler,
                                physicalParent, routerProcId[0], routerProcType[0]);
                    }
                }

                targetContexts.put(tdm, targetContext);
            }
        }
        catch (XPCOMException ex)
        {
        }
    }

    /**
     * Implementation of the perspective listener interface. Updates the status line.
     *
     * @param page the page
     * @param perspective the perspective
     */
    @Override
    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
    {
        updateStatusLineManager();
    }

    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId)
    {
        // Nothing to do
    }

    /*
     * This code will get called initially and whenever a new context has been selected in the Debug view.
     */
    public void debugContextActivated(ThreadDMContext threadDmc)
    {
        if (j_debugContextActivated == null)
        {
            j_debugContextActivated = new Job("Target Status Context Activated")
            {
                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    try
                    {
                        Object property = this.getProperty(new QualifiedName("com.ti.ccstudio.debug.ui.targetStatus", "ThreadDMContext"));

                        if (property instanceof ThreadDMContext)
                        {
                            ThreadDMContext tdm = (ThreadDMContext) property;
                            TargetContext tmpActiveContext = getActiveTargetContext();

                            // Nothing to do if the thread already shown is being activated again.
                            if (tmpActiveContext == null || (tmpActiveContext.equals(fNullContext) == false && tmpActiveContext.id.equals(tdm.getDisplayName())))
                            {
                                return Status.OK_STATUS;
                            }

                            TargetContext targetContext = targetContexts.get(tdm);
                            if (targetContext != null)
                            {
                                setActiveTargetContext(targetContext.threadDMContext);
                                updateStatus(targetContext.threadDMContext, targetContext.dspUser, true, false);
                            }
                        }
                        else
                        {
                            // A missing or non-thread context clears the display to the null
                            // context.
                            setActiveTargetContext(null);
                        }
                    }
                    catch (XPCOMException ex)
                    {
                    }

                    return Status.OK_STATUS;
                }
            };
            j_debugContextActivated.setSystem(true);
        }

        j_debugContextActivated.cancel();
        j_debugContextActivated.setProperty(new QualifiedName("com.ti.ccstudio.debug.ui.targetStatus", "ThreadDMContext"), threadDmc);
        j_debugContextActivated.schedule();
    }

    @Override
    public void connectToSession(final DsfSession session)
    {
        if (session != null && session.isActive())
        {
            try
            {
                session.getExecutor().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again on the executor, because the session may have ended
                        // between submitting the task and running it.
                        if (session.isActive())
                        {
                            // DSF service listeners are added and removed on the session's
                            // executor thread.
                            session.addServiceEventListener(TargetStatusIndicator.this, null);
                        }
                    }
                });
            }
            catch (final RejectedExecutionException e)
            {
                // Session has been shut down.
            }
        }
    }

    @Override
    public void disconnectFromSession(final DsfSession session)
    {
        if (session != null && session.isActive())
        {
            try
            {
                session.getExecutor().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (session.isActive())
                        {
                            session.removeServiceEventListener(TargetStatusIndicator.this);
                        }
                    }
                });
            }
            catch (final RejectedExecutionException e)
            {
                // Session has been shut down.  There is no more work to do.
            }
        }
    }

    @DsfServiceEventHandler
    public void eventDispatched(ThreadStartedEvent event)
    {
        ThreadDMContext threadDmc = DMContexts.getAncestorOfType(event.getDMContext(), ThreadDMContext.class);
        addSessionToDebugContext(threadDmc);
    }

    @DsfServiceEventHandler
    public void eventDispatched(ThreadTerminatedEvent event)
    {
        ThreadDMContext threadDmc = DMContexts.getAncestorOfType(event.getDMContext(), ThreadDMContext.class);
        TargetContext targetContext = targetContexts.remove(threadDmc);
        if (targetContext != null)
        {
            // Clears the cached visible indicators for the thread's launch configuration, then
            // releases its event handler.
            TargetStatusManager.INSTANCE.removeStatusBarVisibleIndcatorsCache(TargetStatusManager.getLaunchConfiguration(threadDmc));
            if (targetContext.eventHandler != null)
            {
                targetContext.eventHandler.dispose();
                targetContext.eventHandler = null;
            }
        }

        // The display is always reset after any thread ends, even if it was not the active one.
        // The reset runs as a job, off the DSF dispatch thread.
        Job j = new Job("Target Status Context Activated")
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                setActiveTargetContext(null);
                updateStatusLineManager();

                return Status.OK_STATUS;
            }
        };
        j.setSystem(true);
        j.schedule();
    }

    private synchronized void setActiveTargetContext(ThreadDMContext tdm)
    {
        try
        {
            if (tdm != null)
            {
                TargetContext context = targetContexts.get(tdm);
                // Re-selecting the already active, initialized context is a no-op.
                if (context != null && context.isInitialized() && activeContext != null && activeContext.equals(context))
                {
                    return;
                }

                // An unknown thread context leaves activeContext unchanged.
                if (context != null)
                {
                    // Status items are built lazily and only after TargetStatusManager has
                    // initialized. Until then the context becomes active with no items, and
                    // onTargetStatusManagerInitComplete activates it again later.
                    if (!context.isInitialized() && TargetStatusManager.INSTANCE.isInitialized())
                    {
                        // Initialize the list of status bar indicator.
                        context.statusInfo = getStatusItems(context);
                        context.setInitialized();
                    }

                    activeContext = context;
                }
            }
            else
            {
                activeContext = fNullContext;
            }
        }
        catch (XPCOMException ex)
        {
            // Any target access failure falls back to the null context.
            activeContext = fNullContext;
        }
    }

    /**
     * Returns the current active target context.
     *
     * @return Active target context.
     */
    private TargetContext getActiveTargetContext()
    {
        return activeContext;
    }

    private synchronized ArrayList<TargetStatusInfo> getStatusItems(TargetContext context)
    {
        try
        {
            String[] processorId = new String[1];
            String[] processorType = new String[1];

            ArrayList<TargetStatusInfo> statusInfo = null;

            statusInfo = new ArrayList<TargetStatusInfo>();

            ThreadDMContext tdm = context.threadDMContext;

            TargetStatusXMLParser parser = TargetStatusManager.INSTANCE.getXMLParser();

            TargetStatusXMLParser.getProcessorInfo(context.dspUser, processorId, processorType);
            List preference = getSystemPreference(parser, processorId[0], processorType[0]);

            Node[] indicatorNodes = parser.getStatusIndicatorsNoes(context);

            for (Node node : indicatorNodes)
            {
                String statusReg = parser.getAttributeValue(node, "status_reg", null); //$NON-NLS-1$
                String configReg = parser.getAttributeValue(node, "conf_reg", null); //$NON-NLS-1$
                String statusDesc = parser.getAttributeValue(node, "description", null); //$NON-NLS-1$
                String originalStatusRegString = statusReg;

                IDspUser dspUser = null;
                IDspTask dspTask = null;
                boolean subPathIndicator = false;

                // Sub-path indicators are read through the router's user and task, not the core's
                // own.
                if (parser.isSubpathIndicator(node))
                {
                    dspUser = context.routerDspUser;
                    dspTask = context.routerDspTask;
                    subPathIndicator = true;

                    // A router/mux indicator node may reference a variable as "$(...)" in its status_reg value,
                    // which is evaluated on the router to build the actual register name.
                    int varBeginIndex = statusReg.indexOf("$("); //$NON-NLS-1$
                    if (varBeginIndex >= 0)
                    {
                        // subpath_mask defaults to "-1", which keeps every bit of the port.
                        // Integer.decode also accepts "0x" hex, so mask "0x3" with port 6 gives 2.
                        int mask = Integer.decode(parser.getAttributeValue(node, "subpath_mask", "-1")); //$NON-NLS-1$ //$NON-NLS-2$
                        int port = context.subpathPort & mask;
                        // replaceFirst treats ".port" as a regular expression, so it matches any
                        // one character followed by "port". For status_reg "R_$(t.port)" and port
                        // 3 the text becomes "R_$(t3)". The match must lie after "$(", because
                        // varBeginIndex was taken before this replacement.
                        statusReg = statusReg.replaceFirst(".port", Integer.toString(port)); //$NON-NLS-1$

                        int varEndIndex = statusReg.indexOf(")", varBeginIndex); //$NON-NLS-1$
                        String variable = statusReg.substring(varBeginIndex + 2, varEndIndex);

                        final Integer[] expressionValue = new Integer[1];

                        try
                        {
                            final Object expressionEvaluationLock = new String("ExpressionEvalLock"); //$NON-NLS-1$
                            long previousTime = System.currentTimeMillis();

                            // The lock is held while the request is issued, so a callback on
                            // another thread cannot reach notifyAll before wait releases the lock.
                            // A new object per indicator keeps the waits for different indicators
                            // apart.
                            synchronized (expressionEvaluationLock)
                            {
                                dspTask.getExpressionEvaluator().requestEvaluation(variable, new IObjectEventListener<IExpressionEvaluationData>()
                                {
                                    @Override
                                    public void onEvent(final IExpressionEvaluationData data)
                                    {
                                        if (data.getErrorMessage().isEmpty())
                                        {
                                            expressionValue[0] = data.getTargetData().toLong();
                                        }

                                        synchronized (expressionEvaluationLock)
                                        {
                                            expressionEvaluationLock.notifyAll();
                                        }
                                    }
                                }, false);

                                try
                                {
                                    // Waits at most TIME_OUT milliseconds. An interrupt or an
                                    // early wakeup also ends the wait, and expressionValue[0]
                                    // stays null if no result has arrived.
                                    expressionEvaluationLock.wait(TIME_OUT);
                                }
                                catch (InterruptedException e)
                                {

                                }

                                // Only the elapsed time decides whether a timeout is logged. A
                                // missing value still causes the indicator to be skipped below.
                                if (System.currentTimeMillis() - previousTime >= TIME_OUT)
                                {
                                    Status status = new Status(IStatus.ERROR, "com.ti.ccstudio.debug.ui", 0, "Time out for evaluating expression " + variable, null); //$NON-NLS-1$ //$NON-NLS-2$

                                    CCSDebugUIPlugin.log(status);
                                }
                            }
                        }
                        catch (XPCOMException ex)
                        {
                        }

                        DsfSession session = DsfSession.getSession(tdm.getSessionId());
                        // If evaluation fails on a live session whose thread context is no longer
                        // registered, the whole list is abandoned, not just this indicator.
                        if (expressionValue[0] == null && session != null && session.isActive() && targetContexts.get(tdm) == null)
                        {
                            // The context is not registered (anymore); return an empty list.
                            return new ArrayList<TargetStatusInfo>();
                        }

                        if (expressionValue[0] == null)
                        {
                            // The expression could not be evaluated, skip this indicator
                            continue;
                        }

                        // Replaces the whole "$(...)" span with the evaluated number. For example,
                        // "R_$(t3)_ST" with value 5 becomes "R_5_ST".
                        statusReg = statusReg.substring(0, varBeginIndex) + expressionValue[0].toString() +
                                statusReg.substring(varEndIndex + 1);

                        // A negative value is still substituted into the register name; it is only
                        // reported as a warning.
                        if (expressionValue[0] < 0)
                        {
                            if (statusDesc == null)
                            {
                                statusDesc = ""; //$NON-NLS-1$
                            }

                            CCSDebugUIPlugin.log(new Status(IStatus.WARNING, "com.ti.ccstudio.debug.ui", 0, "Invalid Target Status found in " + context.id + "\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    + statusDesc + ": " + originalStatusRegString + " is converted to " + statusReg, null)); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
                else
                {
                    dspUser = context.dspUser;
                    dspTask = context.dspTask;
                }

                String ciID = parser.getAttributeValue(node, "description", ""); //$NON-NLS-1$ //$NON-NLS-2$
                TargetStatusContributionItem statusCI = new TargetStatusContributionItem(ciID);

                // 1. Check user's preference
                // 2. whether it should be put on the status bar as set in the XML file
                boolean visible = preference != null ? preference.contains(ciID) : parser.isStatusBar(node);

                TargetStatusInfo targetStatusInfo = new TargetStatusInfo(dspUser, dspTask, node, subPathIndicator, null, statusReg, configReg, statusCI, visible);
                statusInfo.add(targetStatusInfo);
            }
            return statusInfo;
        }
        catch (XPCOMException ex)
        {
            return new ArrayList<TargetStatusInfo>();
        }
    }

    /**
     * Read from preference store for system preference.
     *
     * @param parser The parser to this target context
     * @param processorId The processor ID for the current context
     * @param processorType The processor type for the current context
     *
     * @return a List or null
     */
    private synchronized List getSystemPreference(TargetStatusXMLParser parser, String processorId, String processorType)
    {
        final String PREFERENCE_PREFIX = "com.ti.ccstudio.debug.ui.targetStatusBar.indicator.";
        final String PREFERENCE_PREFIX_ID_SEP = TargetStatusBarPreferencePage.PREFIX_ID_SEP;
        final String PREFERENCE_ATTR_VALUE_SEP = TargetStatusBarPreferencePage.ATTR_VALUE_SEP;

        // The key has the same form that propertyChange parses, so both share one cache entry.
        String prefId = PREFERENCE_PREFIX + processorId + PREFERENCE_PREFIX_ID_SEP + processorType;

        // 1. Check this processor type in system preference
        ArrayList<String> list = fSystemPreference.get(prefId);
        // The in-memory cache takes precedence over the store. A null return means no user choice
        // exists and the XML default applies.
        if (list == null && fPrefStore != null && fPrefStore.contains(prefId))
        {
            String storedValue = fPrefStore.getString(prefId);
            list = new ArrayList<String>(Arrays.asList(storedValue.split(PREFERENCE_ATTR_VALUE_SEP)));
            fSystemPreference.put(prefId, list);
        }

        return list;
    }

    /*
     * Update the status indicator. Note that this is done for specific indicators,
     * as it is known that only specific registers are changed upon given events.
     *
     * @param tdm The thread context whose indicators are updated.
     *
     * @param srcDspUser The DSP user the update originates from.
     *
     * @param updateAll True to read the registers of all visible indicators.
     *
     * @param force Update even if srcDspUser is not the user of the context.
     */
    @Override
    public void updateStatus(ThreadDMContext tdm, IDspUser srcDspUser, boolean updateAll, boolean force)
    {
        TargetContext context = targetContexts.get(tdm);
        // The values read are given to the active context's items, so only its registers are read.
        if (context == null || context != activeContext)
        {
            return;
        }

        ArrayList<String> regList = new ArrayList<String>();

        // If the test was originated by us, dspUser will match context.dspUser, or the update is forced (force parameter).
        if (context.equals(fNullContext) == false && (context.dspUser.equals(srcDspUser) || force))
        {
            TargetStatusInfo[] statusInfo = null;

            List<TargetStatusInfo> statusInfoItems = context.statusInfo;
            if (statusInfoItems != null)
            {
                statusInfo = statusInfoItems.toArray(new TargetStatusInfo[0]);
            }
            else
            {
                return;
            }

            for (TargetStatusInfo statusItem : statusInfo)
            {
                // Status bar visibility of this item is false, no need for update
                if (!statusItem.isVisibleInStatusBar())
                {
                    updateStatusLineManager();
                    continue;
                }

                IRegister configReg = statusItem.getConfigReg();
                IRegister statusReg = statusItem.getStatusReg();

                if (statusReg != null)
                {
                    try
                    {
                        // If the configuration register is available read it first.
                        IRegister reg = (configReg != null ? configReg : statusReg);
                        String regName = reg.getName();

                        // If a register is used by more than one status bar indicator it will only be read once.
                        if (!regList.contains(regName))
                        {
                            regList.add(regName);

                            if (reg != null)
                            {
                                // If we are being forced, the dspUser will not match, but the updateAll indication is given.
                                if (updateAll || srcDspUser == statusItem.getDspUser())
                                {
                                    // Get register value, and update the chosen set of status register indicators when done (implied read from target).
                                    readRegister(statusItem.getDspUser(), statusItem.getDspTask(), reg, null);
                                }
                            }
                        }
                    }
                    catch (XPCOMException ex)
                    {
                    }
                }
            }
        }
    }

    private void readRegister(IDspUser dspUser, IDspTask dspTask, IRegister reg, IRegister source)
    {
        try
        {
            IMemoryAccess memAccess = dspTask.getMemoryAccess();
            IDspMemory regMem = memAccess.createDspMemory(reg);
            IDspValue intDspValue = memAccess.createDspValue(IDspValue.Type.INT, 0L);

            // Picks the unsigned value type that best fits the register width and page, so
            // toLongLong returns the raw register contents.
            IDspValue.Type dspValueType = intDspValue.bestMatchedUDataTypeType(reg.getBitLength(), (short) reg.getPage());
            IDspValue dspValue = memAccess.createDspValue(dspValueType, 0L);

            MemRegAccessReader reader = new MemRegAccessReader(dspUser, dspValue, regMem, reg, source);

            // The read is asynchronous; the result is handled in MemRegAccessReader.onEvent.
            memAccess.requestMemoryRead(regMem, reader);
        }
        catch (XPCOMException ex)
        {
        }
    }

    private void handleRegisterUpdate(IDspUser dspUser, IDspValue dspValue, IRegister register, IRegister source, int retCode)
    {
        // If source == null, then the request is a status register to be processed the "normal" way.
        // If source != null, then the request was triggered by the configuration register (source) and register is the status register.
        TargetStatusInfo[] statusInfo = source == null ? getStatusInfo(register) : getStatusInfoByConfigRegister(source, register);

        try
        {
            if (retCode == 0)
            {
                // The read value is converted according to the best matching type of the register width
                long registerValue = dspValue.toLongLong();

                // Set the status bar visibility
                for (TargetStatusInfo statusItem : statusInfo)
                {
                    IRegister configReg = statusItem.getConfigReg();

                    // Whether this register is meant as a configuration register
                    if (source == null && configReg != null && statusItem.getConfigRegName().equals(register.getName()))
                    {
                        handleConfigRegisterUpdate(registerValue, statusItem);
                    }
                    else
                    {
                        // Either it is a status register or the accompanying configuration register has been updated
                        if (configReg == null || source != null)
                        {
                            handleStatusRegisterUpdate(registerValue, statusItem);
                        }
                    }
                }
            }
            else
            {
                // Turn off all the status in 'statusInfo' that are associated with the register, in case it was being shown and the read failed.
                for (int i = 0; i < statusInfo.length; i++)
                {
                    statusInfo[i].setCIVisible(false);
                }
                updateStatusLineManager();
            }
        }
        catch (XPCOMException ex)
        {
        }
    }

    /**
     * Update status in the handle.
     *
     * @param registerValue The register value
     * @param info the corresponding TargetStatusInfo item
     */
    private void handleConfigRegisterUpdate(long registerValue, TargetStatusInfo info)
    {
        TargetStatusXMLParser parser = TargetStatusManager.INSTANCE.getXMLParser();

        Node node = info.getIndicatorNode();
        String confMask = parser.getAttributeValue(node, "conf_mask", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String confValue = parser.getAttributeValue(node, "conf_value", ""); //$NON-NLS-1$ //$NON-NLS-2$

        // If either conf_mask or conf_value is missing, nothing happens and the item keeps its
        // current visibility.
        if (confMask.length() > 0 && confValue.length() > 0)
        {
            long mask = Long.decode(confMask);
            long value = Long.decode(confValue);

            // For example, mask 0x30 and value 0x10 match register value 0x1F, because 0x1F & 0x30
            // is 0x10.
            if ((registerValue & mask) == value)
            {
                // The configuration matches, read the status register
                readRegister(info.getDspUser(), info.getDspTask(), info.getStatusReg(), info.getConfigReg());
            }
            else
            {
                info.setCIVisible(false);
                updateStatusLineManager();
            }
        }
    }

    /**
     * Called when the register's value is requested and received from the target
     *
     * @param registerValue The register value
     * @param info the corresponding TargetStatusInfo item
     */
    private void handleStatusRegisterUpdate(long registerValue, TargetStatusInfo info)
    {
        TargetStatusXMLParser parser = TargetStatusManager.INSTANCE.getXMLParser();
        Node indicatorNode = info.getIndicatorNode();

        boolean visible = false;

        // Traverse all the status nodes
        for (Node statusNode = parser.getFirstStatusNode(indicatorNode); statusNode != null;
             statusNode = parser.getNextStatusNode(statusNode))
        {
            String statusMask = parser.getAttributeValue(statusNode, "mask", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String statusValue = parser.getAttributeValue(statusNode, "value", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String statusIconText = parser.getAttributeValue(statusNode, "icon_text", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String statusDescription = parser.getAttributeValue(statusNode, "description", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String statusIcon = parser.getAttributeValue(statusNode, "icon", ""); //$NON-NLS-1$ //$NON-NLS-2$

            if (statusMask.length() > 0 && statusValue.length() > 0)
            {
                long mask = Long.decode(statusMask);
                long value = Long.decode(statusValue);

                // For example, mask 0x3 and value 0x1 match register value 0x5 but not 0x6.
                if ((registerValue & mask) == value)
                {
                    visible = true;
                    info.setCIText(statusIconText);
                    info.setCIToolTipText(statusDescription);

                    if (statusIcon.length() > 0)
                    {
                        ImageDescriptor imageDescriptor = CCSDebugUIPlugin.getImageDescriptor(statusIcon);
                        if (imageDescriptor != null)
                        {
                            info.setCIImage(imageDescriptor.createImage());
                        }
                    }
                    break;
                }
            }
        }

        info.setCIVisible(visible);
        updateStatusLineManager();
    }

    /**
     * This class is a listener for the debug context events in this workbench window.
     *
     * This is used to detect changes in the active core.
     */
    @Override
    public void debugContextChanged(DebugContextEvent event)
    {
        // Only activation events change the shown core; other context changes are ignored.
        if ((event.getFlags() & DebugContextEvent.ACTIVATED) > 0)
        {
            ThreadDMContext tdm = DebugUIUtils.getActiveDebugThreadDMContext();
            debugContextActivated(tdm);
        }
    }

    /**
     * Determine if the register passed in is a configuration register or not.
     *
     * @param register The register to be tested.
     *
     * @return true if register is a configuration register, false if not.
     */
    boolean isConfigRegister(IRegister register)
    {
        TargetContext context = getActiveTargetContext();
        if (context != null && !context.equals(fNullContext))
        {
            TargetStatusInfo[] statusInfo = null;

            List<TargetStatusInfo> statusInfoItems = context.statusInfo;
            if (statusInfoItems != null)
            {
                // Iterates over a snapshot, because statusInfo may be replaced while this runs.
                statusInfo = statusInfoItems.toArray(new TargetStatusInfo[0]);

                for (TargetStatusInfo statusItem : statusInfo)
                {
                    IRegister configReg = statusItem.getConfigReg();
                    if (configReg != null && configReg.equals(register))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    TargetStatusInfo[] getStatusInfo(IRegister register)
    {
        ArrayList<TargetStatusInfo> info = new ArrayList<TargetStatusInfo>();

        TargetContext context = getActiveTargetContext();
        if (context != null && !context.equals(fNullContext))
        {
            TargetStatusInfo[] statusInfo = null;

            List<TargetStatusInfo> statusInfoItems = context.statusInfo;
            if (statusInfoItems != null)
            {
                statusInfo = statusInfoItems.toArray(new TargetStatusInfo[0]);

                for (TargetStatusInfo statusItem : statusInfo)
                {
                    // If either is the config or the status register, return that item.
                    if (register.getName().equals(statusItem.getConfigRegName()) || register.getName().equals(statusItem.getStatusRegName()))
                    {
                        info.add(statusItem);
                    }
                }
            }
        }

        return info.toArray(new TargetStatusInfo[info.size()]);
    }

    TargetStatusInfo[] getStatusInfoByConfigRegister(IRegister source, IRegister statusReg)
    {
        ArrayList<TargetStatusInfo> info = new ArrayList<TargetStatusInfo>();

        TargetContext context = getActiveTargetContext();
        if (context != null && !context.equals(fNullContext))
        {
            TargetStatusInfo[] statusInfo = null;

            List<TargetStatusInfo> statusInfoItems = context.statusInfo;
            if (statusInfoItems != null)
            {
                statusInfo = statusInfoItems.toArray(new TargetStatusInfo[0]);

                for (TargetStatusInfo statusItem : statusInfo)
                {
                    IRegister configReg = statusItem.getConfigReg();
                    // An item matches only if both its configuration register and its status
                    // register name match the chained read.
                    if (configReg != null && configReg.equals(source) && statusItem.getStatusRegName().equals(statusReg.getName()))
                    {
                        info.add(statusItem);
                    }
                }
            }
        }

        return info.toArray(new TargetStatusInfo[info.size()]);
    }

    private void createContributionItems(Composite topControl)
    {
        if (topControl == null)
        {
            return;
        }

        // Delete prior items.
        for (Control control : topControl.getChildren())
        {
            if (!control.isDisposed())
            {
                control.dispose();
            }
        }

        int count = 0;

        TargetStatusInfo[] statusInfo = null;
        List<TargetStatusInfo> statusInfoItems = activeContext.statusInfo;
        // When the context has no items yet, the bar is left empty after the old children were
        // removed.
        if (statusInfoItems == null)
        {
            return;
        }

        statusInfo = statusInfoItems.toArray(new TargetStatusInfo[0]);

        for (TargetStatusInfo statusItem : statusInfo)
        {
            TargetStatusContributionItem statusCI = statusItem.getStatusCI();

            if (statusCI != null && statusItem.isVisibleInStatusBar())
            {
                // A separator goes before every visible item except the first, and each separator
                // also takes a grid column.
                if (count > 0)
                {
                    Label separator = new Label(topControl,
                            SWT.SEPARATOR);
                    {
                        GridData data = new GridData();
                        data.horizontalAlignment = SWT.NONE;
                        data.verticalAlignment = SWT.FILL;
                        data.grabExcessHorizontalSpace = false;
                        data.grabExcessVerticalSpace = true;
                        separator.setLayoutData(data);

                        count++;
                    }
                }

                statusCI.fill(topControl);

                count++;
            }

            GridLayout layout = (GridLayout) topControl.getLayout();
            // Items and separators each take one column, so 3 visible items give 5 columns.
            layout.numColumns = count;
            topControl.setLayout(layout);
        }
    }

    @Override
    public void onTargetStatusManagerInitComplete()
    {
        if (j_onTargetStatusManagerInitComplete == null)
        {
            j_onTargetStatusManagerInitComplete = new Job("Target Status Context Activated")
            {
                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    // Re-activates the current thread now that the manager is ready, so its status
                    // items are built and read.
                    ThreadDMContext tdm = DebugUIUtils.getActiveDebugThreadDMContext();
                    TargetContext targetContext = targetContexts.get(tdm);
                    if (targetContext != null)
                    {
                        setActiveTargetContext(targetContext.threadDMContext);
                        updateStatus(targetContext.threadDMContext, targetContext.dspUser, true, false);
                    }

                    return Status.OK_STATUS;
                }
            };
            j_onTargetStatusManagerInitComplete.setSystem(true);
        }

        j_onTargetStatusManagerInitComplete.cancel();
        j_onTargetStatusManagerInitComplete.schedule();
    }

    public void setStatusBar(CCSStatusBar statusBar)
    {
        // The update job does nothing while this is null.
        this.statusBarControl = statusBar;
    }

}
