package com.ti.ccstudio.debug.ui.targetStatus.view;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.CCSUtil;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.AppStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadTerminatedEvent;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.internal.CCSSessionListener;
import com.ti.ccstudio.debug.ui.internal.ICCSDsfSessionListener;
import com.ti.ccstudio.debug.ui.targetStatus.IUpdateStatusHandler;
import com.ti.ccstudio.debug.ui.targetStatus.RouterAccessXMLParser;
import com.ti.ccstudio.debug.ui.targetStatus.TargetContext;
import com.ti.ccstudio.debug.ui.targetStatus.TargetEventHandler;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusInfo;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusManager;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusXMLParser;
import com.ti.ccstudio.debug.ui.targetStatus.view.TreeObject.Type;
import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.SystemSetupEditor;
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

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Node;

/**
 * This class provides the data and other support for the Target Status View.
 */

@SuppressWarnings({"restriction","rawtypes"})
public class TargetData implements IStructuredContentProvider, ITreeContentProvider, IUpdateStatusHandler, ICCSDsfSessionListener {
    private static int TIME_OUT = 500;

    private TreeObject invisibleRoot;
    
    private Set<TargetDataChangeListener> listeners = Collections.synchronizedSet(new HashSet<TargetDataChangeListener>());
    private CCSSessionListener fCCSSessionListener = null;

    private String configPath;
    
    // When a config file defines the list of visible indicators, defaultIndicatorsDefined will be true.
    // false otherwise. Cached whenever a new launch is encountered.
    private List indicatorsToShow = new ArrayList();
    
	// Map of thread context to the target context holding its status information
	Map<ThreadDMContext, TargetContext> targetContexts = Collections.synchronizedMap(new HashMap<ThreadDMContext, TargetContext>());
	Map<String, TargetContext> targetContextsByPathLookup = Collections.synchronizedMap(new HashMap<String, TargetContext>());
	Map<ThreadDMContext, UpdateJob> updateJobs = Collections.synchronizedMap(new HashMap<ThreadDMContext, UpdateJob>());

	// Null context that is used to handle the initial condition so we don't have to continually check for null
	final TargetContext fNullContext = new TargetContext(); 
	
	private boolean defaultIndicatorsChecked = false;
	private boolean defaultIndicatorsDefined = false;
	private boolean updateInProgress = false;
	private Thread thread = null;

    
    public interface TargetDataChangeListener {
    	void dataChanged();
    	void reloadData();
    }
    
    class UpdateJob extends Job
    {
    	private ThreadDMContext threadDMContext;
    	private String[] archive;

		public UpdateJob(String name, ThreadDMContext tdm) {
			super(name);
			this.threadDMContext = tdm;
		}
		
		public IStatus run(IProgressMonitor monitor) 
		{
			// Listeners are notified only if the context is still registered when the job runs. A
			// terminated thread produces no notification.
			TargetContext context = targetContexts.get( threadDMContext );
			if( context != null )
			{
	        	fireDataChanged();
			}
			
	        return Status.OK_STATUS;
		}
    }
    
    /*
     * Constructor. Adds CCS session listener so that we can respond to debug events.
     */
    public TargetData() {
    	fCCSSessionListener = new CCSSessionListener( this );
    	fCCSSessionListener.init();
    }
    
    public void addChangeListener( TargetDataChangeListener listener ) {
        listeners.add(listener);
        // The first listener triggers a forced status read of every known context. Later listeners
        // only receive a dataChanged callback of their own.
        if(listeners.size() == 1) {
        	Job j = new Job("Update Target Status View") {
        		public IStatus run(IProgressMonitor monitor) {
        			Collection<TargetContext> contexts = targetContexts.values();
        			for(TargetContext context : contexts.toArray(new TargetContext[0])) {
        	        	updateStatus(context.threadDMContext, context.dspUser, false, true);
        			}
                    return Status.OK_STATUS;
        		}};
            j.setSystem(true);
            j.schedule();
        } else {
        	Job j = new Job("Update Target Status View") {
        		public IStatus run(IProgressMonitor monitor) {
        			listener.dataChanged();
                    return Status.OK_STATUS;
        		}};
            j.setSystem(true);
            j.schedule();
        }

    }
    
    public void removeChangeListener( TargetDataChangeListener listener ) {
        listeners.remove( listener );
    }
    
    private void fireDataChanged() {
        for ( TargetDataChangeListener listener : listeners ) {
            listener.dataChanged();
        }
    }
    private void fireReloadData() {
        for ( TargetDataChangeListener listener : listeners ) {
            listener.reloadData();
        }
    }
    
    /*
     * Called when the client's input changes.
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
    }
    
    /*
     * Called when clients object is disposed.
     */
    public void dispose() {
    	fCCSSessionListener.shutdown();
    	fCCSSessionListener = null;
    	
    	Collection<TargetContext> contexts = targetContexts.values();
    	Iterator<TargetContext> iter = Arrays.asList(contexts.toArray(new TargetContext[0])).iterator();
    	while(iter.hasNext()) {
    		TargetContext context = iter.next();
    		context.dispose();
    	}
    }
    
    /*
     * Returns the value of a target status info item.
     */
    public Object getPropertyValue(Object id) {
		if(id instanceof TargetStatusInfo) {
			return ((TargetStatusInfo)id).getValue();
		}
		return null;
	}
    
    private void updateStatusLineManager(ThreadDMContext tdm) {
    	// Cancelling before rescheduling collapses repeated requests into at most one pending
    	// UpdateJob per thread context. Contexts without a job are ignored.
    	UpdateJob job = updateJobs.get(tdm);
    	if(job != null) {
    		job.cancel();
    		job.schedule();
    	}
    }

    private void addSessionToDebugContext(ThreadDMContext tdm) {
    	if(tdm == null) {
    		return;
    	}
		IDspUser dspUser = tdm.getUser();
		IDspTask dspTask = tdm.getTask();
		try {
			if(targetContexts.get(tdm) == null) { 

				TargetContext targetContext = null;
				String id = tdm.getTask().getFullPathName();
				TargetEventHandler targetEventHandler = new TargetEventHandler( tdm, dspUser, dspTask, this );
				// Is this a router?
				
				ThreadDMContext physicalParent = tdm.getPhisicalParent();
				if(physicalParent == null) {
					targetContext = new TargetContext(id, tdm, targetEventHandler);
				} else {
					// The physical parent is registered first, so its context and handlers exist
					// before the router-backed context is built. This recursion climbs the whole
					// parent chain.
					addSessionToDebugContext(physicalParent);
					TargetEventHandler parentEventHandler = null;
					boolean createRouterTargetContext = true;
						// One-element arrays serve as out-parameters filled by getProcessorInfo.
						String[] routerProcId = new String[1];
						String[] routerProcType = new String[1];
						TargetStatusXMLParser.getProcessorInfo(physicalParent.getUser(), routerProcId, routerProcType);
						Node accessNode = RouterAccessXMLParser.getInstance().getAccessNode(routerProcId[0]);
						int routerSubpathPort = tdm.getCPUWrapper().getSubpathPort();
						String routerSubpathType = tdm.getCPUWrapper().getSubpathType();
						if(accessNode != null) {
							String accessMethod = RouterAccessXMLParser.getInstance().getAccessMethod(accessNode);
							// With the "parent" access method, indicators are read through the
							// router's own parent. When that parent does not exist, a plain
							// context without router data is used instead.
							if(accessMethod.equalsIgnoreCase("parent")) {
								// Use the router's parent router (This is the case where we find 
								// two routers in succession with the current thread belonging to the 
								// requesting or uppermost router in the hierarchy.)
								ThreadDMContext parentRouter = physicalParent.getPhisicalParent();
								if(parentRouter != null) {
									physicalParent = parentRouter;
									addSessionToDebugContext(physicalParent);
								} else {
									targetContext = new TargetContext(id, tdm, targetEventHandler);
									createRouterTargetContext = false;
								}
							}
						}

					if(createRouterTargetContext) {
						parentEventHandler = new TargetEventHandler( tdm,
								physicalParent.getUser(), physicalParent.getTask(), this );
						targetContext = new TargetContext(id, 
								routerSubpathPort, routerSubpathType, 
								tdm, targetEventHandler,
								parentEventHandler, physicalParent,
								routerProcId[0], routerProcType[0]);
					}
				}

				// Each context is indexed both by thread context and by its full path name. The
				// two maps must be kept in step on removal.
				targetContexts.put( tdm, targetContext);
				targetContextsByPathLookup.put(targetContext.id, targetContext);


				// The UI features only want one update scheduled at a time
				UpdateJob updateJob = new UpdateJob("Status Update", tdm);
				updateJob.setSystem(true);
				updateJob.setPriority(Job.DECORATE);
				updateJobs.put(tdm, updateJob);				
				
				
				// Status items are built and first read on a background job. The context is
				// fetched again from the map when the job runs, and any exception is logged.
				Job j = new Job("TargetData: Target Status update") {
					protected IStatus run(IProgressMonitor monitor) {
						try {
						initializeTargetContext( targetContexts.get(tdm) );
						updateStatus(tdm, dspUser, false, true);
						} catch (Exception e) {
							CCSDebugUIPlugin.log(e);
						}
						return Status.OK_STATUS;
					}
				};
				j.setSystem(true);
				j.schedule();
			}
		} catch(XPCOMException xe) {
			// Nothing to do
		}
    }
    /*
     * List of events to handle
     */
    @DsfServiceEventHandler
    public void eventDispatched(ThreadStartedEvent event) {
		ThreadDMContext threadDmc = DMContexts.getAncestorOfType(event.getDMContext(), ThreadDMContext.class);
		
		// If the target status configuration for this launch configuration exists, get it.
		if(!defaultIndicatorsChecked) {
			// Checks to see if a target configuration file is defined for this launch.
			// If one exists, we only show what is specified in it.
			getDefaultIndicatorsToShow(threadDmc);
			defaultIndicatorsChecked = true;
		}
		addSessionToDebugContext(threadDmc);
    }

    @DsfServiceEventHandler
    public void eventDispatched(ThreadTerminatedEvent event) {
		ThreadDMContext threadDmc = DMContexts.getAncestorOfType(event.getDMContext(), ThreadDMContext.class);

		// Removal from both maps and disposal of the event handler happen together, so later
		// events for this thread find no context.
		TargetContext targetContext = targetContexts.remove(threadDmc);
    	if(targetContext != null) {
    		targetContextsByPathLookup.remove(targetContext.id);
    		
    		if(targetContext.eventHandler != null) {
    			targetContext.eventHandler.dispose();
    			targetContext.eventHandler = null;
    		}
    	} 

    	// Clearing the filter forces the next ThreadStartedEvent to reload it from the launch
    	// configuration.
    	defaultIndicatorsChecked = false;
    	defaultIndicatorsDefined = false;
    	indicatorsToShow.clear();
    	
    	updateStatusLineManager(threadDmc);
    }

    
    /*
     * Initializes all of the target status info objects.
     * Is synchronized so that the creation and initialization of the status info items only
     * occurs once.
     */
	private  synchronized void initializeTargetContext(TargetContext targetContext) {
		
		// While this flag is set, getElements returns the current tree without starting a new
		// load.
		updateInProgress = true;
		
		// The synchronized method together with the isInitialized check builds the status items at
		// most once per context, even when called from several jobs. A null context is accepted
		// and ignored.
		if(targetContext != null && !targetContext.isInitialized()) {
			targetContext.statusInfo = getStatusItems(targetContext);
			targetContext.setInitialized();
		}

		updateInProgress = false;
	}

	private ArrayList<TargetStatusInfo> getStatusItems(TargetContext context) {
		ArrayList<TargetStatusInfo> statusInfo = new ArrayList<TargetStatusInfo>();
		TargetStatusXMLParser parser = TargetStatusManager.INSTANCE.getXMLParser();
		Node[] indicatorNodes = parser.getStatusIndicatorsNoes(context);
		for(Node node : indicatorNodes) {
			String statusReg = parser.getAttributeValue(node, "status_reg", null);
			String configReg = parser.getAttributeValue(node, "conf_reg", null);
			String statusDesc = parser.getAttributeValue(node, "description", null);
			String originalStatusRegString = statusReg;

			IDspUser dspUser = null;
			IDspTask dspTask = null;
			boolean subPathIndicator = false;

			if(parser.isSubpathIndicator(node)) {
				dspUser = context.routerDspUser;
				dspTask = context.routerDspTask;
				subPathIndicator = true;
				// Subpath status registers carry a "$(...)" expression. The port inside it is
				// substituted first, then the expression is evaluated on the router's task and the
				// result is spliced back into the register name.
				int varBeginIndex = statusReg.indexOf("$(");
				if(varBeginIndex >= 0) {
					// Status registers that are in subpath have an "xxx_portN" value in the status register text.
					// We need to resubstitute these values with the actual value by evaluating any
					// expressions in the "xx_port" value.
					// We use the subpath mask to select the return register.
					int mask = Integer.decode(parser.getAttributeValue(node, "subpath_mask", "-1"));

					// Mask off the MS port
					int port = context.subpathPort & mask;
					// replaceFirst takes a regular expression, so "." matches any single character
					// before "port". Only the first occurrence is replaced.
					statusReg = statusReg.replaceFirst(".port", Integer.toString(port));

					// Eval the string and write it back in
					// Get the (new) status register with the port substitution
					int varEndIndex = statusReg.indexOf(")", varBeginIndex);
					// The expression is the text between "$(" and the first ")" after it, both
					// excluded.
					String variable = statusReg.substring(varBeginIndex + 2, varEndIndex);
					final Integer[] expressionValue = new Integer[1];
					try {

						// Force synchronous evaluation; a result that has not come within TIME_OUT ms drops the indicator
						Object expressionEvaluationLock = new String("ExpressionEvalLock");
						synchronized (expressionEvaluationLock) {
							dspTask.getExpressionEvaluator().requestEvaluation(variable,
									new IObjectEventListener() {

										@Override
										public void onEvent(Object e) {
											IExpressionEvaluationData eed = (IExpressionEvaluationData) e;
											// The value is stored only when the evaluation reports
											// no error message. Otherwise expressionValue[0] stays
											// null and the indicator is dropped below.
											if (eed.getErrorMessage().isEmpty())
												expressionValue[0] = eed.getTargetData().toLong();
											// This is some funky code to make the evaluation syncrhonous
											synchronized (expressionEvaluationLock) {
												expressionEvaluationLock.notify();
											} 
										}

									}, false);
							try {
								expressionEvaluationLock.wait(TIME_OUT);
							} catch (InterruptedException ie) {}
						}
					} catch(XPCOMException xe) {}

					if(expressionValue[0] != null) {
						// The whole "$(...)" span is replaced by the decimal result. For example,
						// "A$(B)C" evaluating to 7 becomes "A7C".
						statusReg = statusReg.substring(0, varBeginIndex) + 
								expressionValue[0].toString() + 
								statusReg.substring(varEndIndex + 1);

						// A negative result is only logged. The indicator is still added with the
						// substituted register name.
						if(expressionValue[0].intValue() < 0) {
							if(statusDesc == null) statusDesc = "";
					    	CCSDebugUIPlugin.log(new Status(IStatus.WARNING, "com.ti.ccstudio.debug.ui", 0, 
					    			"Invalid Target Status found in " + context.id + "\n" + statusDesc + ": " + originalStatusRegString + " is converted to " + statusReg, null));
						}
					} else {
						// There was a problem evaluating the expression.
						continue;
					}


				}
			} else {
				dspUser = context.dspUser;
				dspTask = context.dspTask;
			}
			// This constructor only needs the unique information associated
			// with this particular status indicator.
			statusInfo.add(new TargetStatusInfo(dspUser, dspTask, node, subPathIndicator, null, statusReg, configReg, null, parser.isStatusBar(node)));
		}

		
		return statusInfo;
	}
    
	/*
	 * Updates the status of all of the applicable status indicators for the
	 * given thread context. If an indicator has a configuration register, that
	 * register is read first; otherwise the status register is read.
	 * 
	 * @param srcDspUser User of the event source. Unless force is set, only
	 * contexts whose user matches are updated.
	 * 
	 * @see TargetStatusInfo
	 * @see TargetStatusXMLParser
	 */
	public void updateStatus(ThreadDMContext tdm, IDspUser srcDspUser, boolean updateAll, boolean force) {
		if( listeners.size() == 0 )
			return;
		
		TargetContext context = targetContexts.get(tdm);
		
		ArrayList<String> regList = new ArrayList<String>();

		// Nothing is read for an unknown or placeholder context. Events from a different DSP user
		// are also skipped, unless force is set.
		if(context == null || context.equals(fNullContext) || (!context.dspUser.equals(srcDspUser) && !force)) {
			return;
		}

		// The loop iterates over a snapshot array, so replacing or growing the list elsewhere does
		// not disturb it.
		for(TargetStatusInfo statusInfo : context.statusInfo.toArray(new TargetStatusInfo[0])) {
			if(!defaultIndicatorsDefined || indicatorVisible(context, statusInfo)) {
				statusInfo.setVisibleInStatusView(true);
				// If we have a configuration register, then we must read it first.
				IRegister configReg = statusInfo.getConfigReg();
				IRegister statusReg = statusInfo.getStatusReg();
				if(statusReg != null) {
					try {
						// When a configuration register exists, only it is read here. The status
						// register is read later from handleConfigRegisterUpdate, and only when
						// the masked configuration value matches.
						IRegister reg = configReg != null? configReg: statusReg;

						// Only read the register if it has not yet been read
						String regName = reg.getName();
						// regList deduplicates registers by name within one call, so a register
						// shared by several indicators is read once. handleRegisterUpdate then
						// applies the result to every indicator with that name.
						if(!regList.contains(regName)) {
							regList.add(regName);
							if(reg != null) {
								readRegister(tdm, statusInfo.getDspUser(), statusInfo.getDspTask(), reg);
							}
						}
					} catch (XPCOMException xpe) {}
				}
			} else {
				// Indicators filtered out by the launch configuration get empty text and are
				// hidden, and a view refresh is queued.
				statusInfo.setCIText("");
				statusInfo.setVisibleInStatusView(false);				
				updateStatusLineManager(tdm);
			}
		}
	}
	
	// Listener that receives the result of an asynchronous register read.
    private class MemRegAccessReader implements IObjectEventListener<IMemoryAccessEventData> {
    	// We use the user as the context for deferred memory access.
    	IDspUser dspUser;
    	IDspValue dspValue;
    	IDspMemory dspMem;
    	IRegister reg;
    	ThreadDMContext tdm;
    	MemRegAccessReader(IDspUser dspUser, IDspValue dspValue, IDspMemory dspMem, IRegister reg, ThreadDMContext tdm) {
    		this.dspUser = dspUser;
    		this.dspValue = dspValue;
    		this.dspMem = dspMem;
    		this.reg = reg;
    		this.tdm = tdm;
    	}

		@Override
		public void onEvent(IMemoryAccessEventData data) {
			// This copies the value read into dspValue. A non-zero return code, or an aborted
			// request, is treated as a failed read.
			int retCode = dspMem.getDspValue(dspValue, 0);
			if (data.wasRequestAborted())
				retCode = -1;
			handleRegisterUpdate( tdm, dspUser, dspValue, reg, retCode );
		}
    }
	private void readRegister(ThreadDMContext tdm, IDspUser dspUser, IDspTask dspTask, IRegister reg) {
        try {
        	// Get memory accessor
        	IMemoryAccess memAccess = dspTask.getMemoryAccess();
	        IDspMemory regMem = memAccess.createDspMemory(reg);
	        IDspValue defaultValue = memAccess.createDspValue( IDspValue.Type.INT, 0L );
	        IDspValue.Type dataType = defaultValue.bestMatchedUDataTypeType(reg.getBitLength(), (short)reg.getPage());
	        IDspValue dspValue = memAccess.createDspValue( dataType, 0L);
	        
	        // Create listener
        	MemRegAccessReader reader = new MemRegAccessReader( dspUser, dspValue, regMem, reg, tdm );
	        
        	// Make request
	        memAccess.requestMemoryRead( regMem, reader );
	        
		} catch (XPCOMException xpe) {}
	}
	
	private void handleRegisterUpdate(ThreadDMContext tdm, IDspUser dspUser, IDspValue dspValue, IRegister register, int retCode) {
		// Lookup status info that relates to this register
		TargetStatusInfo statusInfo[] = getStatusInfo(tdm, dspUser, register);
		
        // Check for an error getting the data. No further action if it failed.
        try {
			// On a failed read, every indicator bound to this register has its text cleared to
			// null, and the view is still refreshed.
			if(retCode != 0) {
				for(int i = 0; i < statusInfo.length; i++) {
					statusInfo[i].setCIText(null);
				}
				updateStatusLineManager(tdm);
				return;
			}
			
			// Otherwise, set up the status indicator text 
			long registerValue = dspValue.toLongLong();
			// A register is treated as a configuration register if any indicator of the context
			// names it as its config register. Such registers only decide which status registers
			// to read next.
			if(isConfigRegister(tdm, dspUser, register)) {
				handleConfigRegisterUpdate( tdm, registerValue, statusInfo);

			} else {
				handleStatusRegisterUpdate( tdm, dspUser, registerValue, statusInfo);
			}
		} catch (XPCOMException xpe) {
		}
	}

    private void handleConfigRegisterUpdate(ThreadDMContext tdm, long registerValue, TargetStatusInfo[] info) {
    	// Configuration register
    	TargetStatusXMLParser parser = TargetStatusManager.INSTANCE.getXMLParser();
		for(TargetStatusInfo statusInfo : info) {
			// Test each binding. If the masked configuration value matches, read the
			// status register for it.
			Node node = statusInfo.getIndicatorNode();
			String confMask = parser.getAttributeValue(node, "conf_mask", "");
			String confValue = parser.getAttributeValue(node, "conf_value", "");
			// Bindings without both conf_mask and conf_value are skipped. Both values must be
			// decodable by Long.decode.
			if(confMask.length() > 0 && confValue.length() > 0) {
				long mask = Long.decode(confMask);
				long value = Long.decode(confValue);
				// For example, a register value of 0x1234 with mask 0xF0 and value 0x30 matches,
				// so that indicator's status register is read.
				if((registerValue & mask) == value) {
					readRegister( tdm, statusInfo.getDspUser(), statusInfo.getDspTask(), statusInfo.getStatusReg() );
				}
			}
		}
    }
    
    private void handleStatusRegisterUpdate(ThreadDMContext tdm, IDspUser dspUser, long registerValue, TargetStatusInfo[] info) 
    {
    	TargetStatusXMLParser parser = TargetStatusManager.INSTANCE.getXMLParser();
		for (TargetStatusInfo statusInfo : info) {

			Node indicatorNode = statusInfo.getIndicatorNode();
			boolean visible = false;
			// Set up the statusInfo with the CI text (if the conditions are right, CI Text will be set)
			String statusIconText;
			String statusDescription;
			String statusIcon;
			for (Node statusNode = parser.getFirstStatusNode(indicatorNode); statusNode != null; statusNode = parser
					.getNextStatusNode(statusNode)) {
				String statusMask = parser.getAttributeValue(statusNode, "mask", "");
				String statusValue = parser.getAttributeValue(statusNode, "value", "");
				statusIconText = parser.getAttributeValue(statusNode, "icon_text", "");
				statusDescription = parser.getAttributeValue(statusNode, "description", "");
				statusIcon = parser.getAttributeValue(statusNode, "icon", "");
				if (statusMask.length() > 0 && statusValue.length() > 0) {
					long mask = Long.decode(statusMask);
					long value = Long.decode(statusValue);
					// The first matching status node gives the text, tooltip and icon. Nodes
					// without both a mask and a value never match.
					if ((registerValue & mask) == value) {
						visible = true;

						statusInfo.setCIText(statusIconText);
						statusInfo.setCIToolTipText(statusDescription);

						// Process the icon
						if (statusIcon.length() > 0) {
							ImageDescriptor imageDescriptor = CCSDebugUIPlugin.getImageDescriptor(statusIcon);
							if (imageDescriptor != null)
								statusInfo.setCIImage(imageDescriptor.createImage());
						}
						break;
					}
				}

			}
			// An indicator is shown only if at least one status node matched. Otherwise it is
			// hidden while keeping its previous text.
			statusInfo.setCIVisible(visible);

		}
		updateStatusLineManager(tdm);
	}

    boolean isConfigRegister(ThreadDMContext tdm, IDspUser dspUser, IRegister register) {
    	TargetContext context = targetContexts.get(tdm);
    	if (context != null && !context.equals(fNullContext)) {
			for (TargetStatusInfo statusInfo : context.statusInfo.toArray(new TargetStatusInfo[0])) {
				IRegister configReg = statusInfo.getConfigReg();
				if (configReg != null) {
					if (configReg.equals(register)) {
						return true;
					}
				}
			}    		
    	}
    	return false;
    }
    
    TargetStatusInfo[] getStatusInfo(ThreadDMContext tdm, IDspUser dspUser, IRegister register) {
    	ArrayList<TargetStatusInfo> info = new ArrayList<TargetStatusInfo>();
    	TargetContext context = targetContexts.get(tdm);
    	if(context != null && !context.equals(fNullContext)) {
    		for(TargetStatusInfo statusInfo : context.statusInfo.toArray(new TargetStatusInfo[0])) {
    			if(register.getName().equals(statusInfo.getConfigRegName()) || register.getName().equals(statusInfo.getStatusRegName())) {
    				info.add(statusInfo);
    			}
    		}
    	}
    	return info.toArray(new TargetStatusInfo[info.size()]);
	}

    /*
     * Returns an array of target status info objects.
     */
	public TargetStatusInfo[] getTargetStatusInfo(String path, TreeObject.Type type) {
		TargetContext context = targetContextsByPathLookup.get(path);
		// The context is lazily initialized on lookup. An unknown path yields an empty array.
		initializeTargetContext(context);

		
		ArrayList<TargetStatusInfo> statusInfoList = new ArrayList<TargetStatusInfo>();
		if(context != null) {
			for(TargetStatusInfo statusInfo : context.statusInfo) {
				// Subpath tree nodes list only subpath indicators, and every other node type lists
				// only non-subpath indicators.
				if(type == TreeObject.Type.SUBPATH && statusInfo.isSubPathIndicator() || 
						(type != TreeObject.Type.SUBPATH && !statusInfo.isSubPathIndicator())) {
					statusInfoList.add(statusInfo);
				}
			}
		}
		TargetStatusInfo[] statusInfoArray = new TargetStatusInfo[statusInfoList.size()];
		if(statusInfoList.size() > 0) {
			statusInfoList.toArray(statusInfoArray);
		}
		return statusInfoArray;
	}	

	
	
	
 	
	
    public Object[] getElements(Object parent) {
    	// During initialization the existing tree, which may be null, is returned instead of
    	// starting a load.
    	if(updateInProgress) {
    		return getChildren(invisibleRoot);
    	}
    	if (invisibleRoot == null)
            loadData();
        return getChildren(invisibleRoot);
    }

    public Object getParent(Object child) {
        if (child instanceof TreeObject) {
            return ((TreeObject) child).getParent();
        }
        return null;
    }

    public Object[] getChildren(Object parent) {
        if (parent instanceof TreeObject) {
            return ((TreeObject) parent).getChildren();
        }
        return new Object[0];
    }

   public boolean hasChildren(Object parent) {
        if (parent instanceof TreeObject) {
            return ((TreeObject) parent).hasChildren();
        }
        return false;
    }

   public TreeObject getRoot() {
	   return invisibleRoot;
   }
   
    private void loadData() {
		// The loader thread is recreated only after it has terminated, and started only if it is
		// not already running, so at most one load runs at a time.
		if(thread == null || thread.getState().equals(Thread.State.TERMINATED)) {
			thread = new Thread() {
				public void run() {
			        doLoadData();
				}
			};
		}
		if(!thread.isAlive()) {
			thread.start();
		}
    }
    
    private void doLoadData() {
    	// Without a target configuration file no tree is built and invisibleRoot remains null, so
    	// the next getElements call tries again.
    	if(configPath == null || configPath.length() == 0) {
    		return;
    	}
        // The root is replaced before its children are filled in, so readers may see a partly
        // built tree until fireReloadData runs.
        invisibleRoot = new TreeObject("", Type.UNKNOWN, null, false);
        TreeObject launch;
        launch = new TreeObject("xyz", Type.LAUNCH, null, false);
        invisibleRoot.addChild(launch);
        
        SystemSetupEditor setup = new SystemSetupEditor();
        try (InputStream xmlInput = new FileInputStream( configPath )) {
			setup.load( xmlInput, configPath);
			Object root =  setup.getRoot();
			addChildren(launch, setup, root);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HardwareDbException e) {
			e.printStackTrace();
		}

        postProcessChildren( launch );

        fireReloadData();
    }
    
    int haltedCPUCounter = 0;
    private void addChildren(TreeObject treeObject, SystemSetupEditor setup, Object dbParent) {
    	Object[] dbChildren = setup.getChildren(dbParent);
    	if(dbChildren != null) {
    		for(Object dbChild : dbChildren) {
    			String name = dbChild.toString();
    			Type type = TreeObject.getTypeForIcon( setup.getIconNameToDisplay( dbChild ) );
    			String iconName = setup.getIconNameToDisplay( dbChild, true );
    			setup.getBoardName( dbParent );
    			TreeObject treeChild = new TreeObject( name, type, iconName, setup.getBoardName( dbChild ), false);
    			treeObject.addChild( treeChild );

    			// Test to see if hierarchy works: only with the debug option on, never in a user's view
    			if(CCSDebugPlugin.DEBUG && treeChild.getType() == Type.CPU && haltedCPUCounter++ % 3 == 0) {
        			treeChild.addChild(new TreeObject( "foo( int*)", Type.STACKFRAME, setup.getBoardName( dbChild ), false));
        			treeChild.addChild(new TreeObject( "main()", Type.STACKFRAME, setup.getBoardName( dbChild ), false));
        			treeChild.addChild(new TreeObject( "0x664422", Type.STACKFRAME, setup.getBoardName( dbChild ), false));
	    		}
    			addChildren(treeChild, setup, dbChild);
    		}
    	}
    }
    
    private void postProcessChildren(TreeObject treeObject) {
		TreeObject[] children = treeObject.getChildren();
		if(children != null) {
			for(TreeObject child: children) {
				// Indicator nodes are leaves. Every other node gets one indicator child per status
				// info, added before its subtree is processed.
				if(child.getType() != Type.INDICATOR) {
					
					TargetStatusInfo[] statusInfoList = child.getStatusInfo();
					if(statusInfoList != null) {
						for(TargetStatusInfo statusInfo: statusInfoList) {
							child.addChild( new TreeObject( statusInfo.getName(), Type.INDICATOR, child.getId(), statusInfo.isVisibleInStatusView() ) );
						}
					}
					
					postProcessChildren(child);
				}

			}
		}
    }
	@DsfServiceEventHandler
	public void handleEvent(AppStartedEvent event) {
		
		// Only the configuration path is recorded here. The tree itself is rebuilt lazily when the
		// view asks for its elements after the reload.
		configPath = event.getDMContext().getLaunch().getTargetConfigFile();
		
		Job j = new Job("TargetData.handleEvent: Target Status update") {
			protected IStatus run(IProgressMonitor monitor) {
				fireReloadData();
				return Status.OK_STATUS;
			}
		};
		j.setSystem(true);
		j.schedule();
	}
	// ========== DSF ==========
    /*
     * Initializes registration for service event handling when the execution
     * service is made available to a session.
     * 
     * @see com.ti.ccstudio.debug.ui.internal.ICCSDsfSessionListener#connectToSession(org.eclipse.cdt.dsf.service.DsfSession)
     */
	public void connectToSession(final DsfSession session) {
		if (session == null)
			return;

		// The session is checked again on its executor because it can shut down between submitting
		// and running the task. A RejectedExecutionException means the executor has already
		// stopped.
		if (session.isActive()) {
			try {
				session.getExecutor().execute(new Runnable() {
					public void run() {
						if (session.isActive()) {
							session.addServiceEventListener( TargetData.this, null);
							// A session started before this view: take its cores and configuration now.
							ThreadDMContext[] tdms = CCSUtil.getThreadContexts(session);
							for (ThreadDMContext tdm : tdms) {
								eventDispatched(new ThreadStartedEvent(tdm));
							}
							if (tdms.length > 0) {
								handleEvent(new AppStartedEvent(DMContexts.getAncestorOfType(tdms[0], ApplicationDMContext.class)));
							}
						}
					}
				});
			} catch (RejectedExecutionException e) {
				// Session shut down.
			}
		}
	} 
    
	/*
     * Removes the event listener with the provided session so we no longer listen
     * for events.
     * 
     * @see com.ti.ccstudio.debug.ui.internal.ICCSDsfSessionListener#disconnectFromSession(org.eclipse.cdt.dsf.service.DsfSession)
     */
    public void disconnectFromSession(final DsfSession session) {
        if (session == null)
            return;

        if (session.isActive()) {
            try {
                session.getExecutor().execute(new Runnable() {
                    public void run() {
                        if (session.isActive()) {
                            session.removeServiceEventListener( TargetData.this );
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // Session shut down.
            }
        }
    	// Clearing the root and the path makes the view show nothing until the next
    	// AppStartedEvent supplies a new configuration.
    	invisibleRoot = null;
        configPath = null;

		Job j = new Job("TargetData.disconnectFromSession: Target Status update") {
			protected IStatus run(IProgressMonitor monitor) {
				fireReloadData();
				return Status.OK_STATUS;
			}
		};
		j.setSystem(true);
		j.schedule();
    }
    
    /*
     * Called when the debugger session is started. Registers this object as a
     * service event listener so we can receive debugger events.
     * 
     * @see com.ti.ccstudio.debug.ui.internal.ICCSDsfSessionListener#sessionStarted(org.eclipse.cdt.dsf.service.DsfSession)
     */
    public void sessionStarted(final DsfSession session) {
        if (session == null)
            return;
        if (session.isActive()) {
            try {
                session.getExecutor().execute(new Runnable() {
                    public void run() {
                        if (session.isActive()) {
                        	session.addServiceEventListener( TargetData.this, null);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // Session shut down.
            }
        }        
    }
    
    /*
     * Applies changes to the indicator configuration, updating the status of
     * all contexts and reloading the view.
     * 
     * @param threadDmc Debug context to use
     */
    public void configurationChanged( ThreadDMContext threadDmc ) {
    	
		getDefaultIndicatorsToShow(threadDmc);
       	Job j = new Job("Update Target Status View") {
    		public IStatus run(IProgressMonitor monitor) {
    			Collection<TargetContext> contexts = targetContexts.values();
    			for(TargetContext context : contexts.toArray(new TargetContext[0])) {
    	        	updateStatus(context.threadDMContext, context.dspUser, false, true);
    			}
                return Status.OK_STATUS;
    		}};
        j.setSystem(true);
        j.schedule();  
    	
    	
    	fireReloadData();
    }
 
    /*
     * Obtains the list of indicators to show for the launch configuration if they exist
     */
    private void getDefaultIndicatorsToShow(ThreadDMContext threadDmc) {
		ILaunchConfiguration lc = TargetStatusManager.getLaunchConfiguration(threadDmc);
		if(lc != null) {
			// Obtain the list of indicators to show from the configuration
			// definition.
			defaultIndicatorsChecked = true;
			String[] defaults = TargetStatusManager.INSTANCE.getTargetStatusViewConfigurationVisibleIndicators(lc);
			// A null result means no filter, so every indicator is shown. An empty array means a
			// filter that shows no indicators at all.
			defaultIndicatorsDefined = defaults != null;
			if(defaults != null) {
				indicatorsToShow.clear();
				if(defaults.length > 0) {
					indicatorsToShow.addAll(Arrays.asList(defaults));
				}
			}
		}
    }

    /*
     * Determines if the indictor for the context is visible.
     */
    private boolean indicatorVisible(TargetContext context, TargetStatusInfo statusInfo) {
    	// Without a configured filter, every indicator is visible.
    	if(!defaultIndicatorsDefined) {
    		return true;
    	}
    	return indicatorsToShow.contains(TargetStatusManager.getIndicatorId(context, statusInfo.getName()));
    }
}
