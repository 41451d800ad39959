/*
 * Runs connection diagnostics for a target configuration and shows their progress in a modal log
 * dialog. The delegate checks the first device of a real target. MSP430 targets are "identified",
 * and other targets are "verified" when the connection declares a diagnostic command. Each path
 * writes a temporary ccxml under the workspace's .tempFiles folder and does its work on a
 * background thread while the dialog runs on the UI thread. The work prints into the dialog,
 * enables its only button when finished and deletes the file. Identification waits on dsLock until
 * closing the dialog notifies it, and a once-a-second countdown job closes the dialog when time
 * runs out.
 */
package com.ti.ccstudio.debug.internal.ui;

import com.ti.ccstudio.debug.server.DebugEngineFactory;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.console.DSDialogManager;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.ui.internal.IProjectUIDelegate;
import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.IFlatSystemSetupFile;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.core.ICommonTypes;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ProjectUIDelegate implements IProjectUIDelegate {
    
    /**
     * Each call builds a new delegate bound to the given composite, whose shell becomes the parent
     * of every progress dialog it opens.
     */
    public IConnectionDiagnosticDelegate createConnectionDiagnosticDelegate(Composite parent) {
        return new ConnectionDiagnosticDelegate(parent);
    }
    
    /**
     * Holds the composite for dialog parenting and the dsLock monitor that links dialog closing to
     * the identify worker thread.
     */
    class ConnectionDiagnosticDelegate implements IConnectionDiagnosticDelegate {
        private final Composite parent;
        /**
         * Connection property key whose presence makes a connection verifiable and whose value is
         * the command handed to the engine.
         */
        private final static String PROP__DIAGNOSTIC_COMMAND = "Diagnostic Command";
        
        public ConnectionDiagnosticDelegate(Composite parent) {
           this.parent = parent;
        }
        
        /**
         * Read-only, scrollable text log with a single button that stays disabled until the
         * background work enables it, so the user cannot leave before the work ends.
         */
        class DebugServerProgressDialog extends Dialog
        {
            /**
             * Whole log text, rebuilt and pushed into the text box on every print; null means the
             * log is empty, so the next line starts without a newline.
             */
            String fTextToDisplay;
            Text fTextBox;
            String title;
            /**
             * Set only by close(); background threads and the countdown job read it to stop
             * posting updates to a dialog that is gone.
             */
            private boolean dialogDisposed = false;
            
            public DebugServerProgressDialog(Shell parentShell, String dialogTitle)
            {
                super(parentShell);
                title = dialogTitle;
                // Adds maximize and resize to the default dialog shell style.
                setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
            }

            @Override
            protected Control createDialogArea(Composite parent)
            {
                getShell().setText(title);
                Composite composite = (Composite)super.createDialogArea(parent); 
                // The text box fills the dialog area and starts at about 600 by 400 pixels from
                // the hints below.
                fTextBox = new Text(composite, SWT.H_SCROLL|SWT.V_SCROLL|SWT.MULTI|SWT.BORDER); 
                fTextBox.setEditable(false); 
                fTextBox.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND)); 
                fTextBox.setFont(JFaceResources.getTextFont()); 
                GridData data = new GridData(SWT.FILL, SWT.FILL, true, true); 
                data.heightHint = 400; 
                data.widthHint = 600; 
               
                fTextBox.setLayoutData(data); 
                return composite; 
           
            }

            @Override
            protected void createButtonsForButtonBar(Composite parent)
            {
                // create the Close button
                createButton(parent, IDialogConstants.OK_ID, CCSDebugUIMessages.connectionDiagnosticDelegate_connectStatusFinishButton, true);
                // Starts disabled; setButtonEnabled(OK_ID, true) from the worker or countdown is
                // the only way to make it usable.
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            }

            /**
             * Marks the dialog disposed after the shell closes, then wakes every thread blocked in
             * dsLock.wait() so the identify worker can deconfigure and clean up.
             */
            public boolean close ()
            {
               boolean success = super.close();
               
               dialogDisposed = true;
               
               // wake up any thread waiting on the lock so it can continue on.
               synchronized(dsLock)
               {
                   dsLock.notifyAll();
               }
               
               return success;
            }
            
            public boolean isDisposed()
            {
                return dialogDisposed;
            }
            
            /**
             * Empty override: closing the shell from its window frame is ignored, leaving the
             * enabled button or the countdown as the only ways to close.
             */
            @Override
            protected void handleShellCloseEvent()
            {
                // do nothing
            }

            /**
             * Prints out the specified text as a single line in the custom log/text area.
             */
            public void printLn(final String text)
            { 
                // if the dialog has been closed, we are done
                if (dialogDisposed)
                    return;
                
                // Callable from any thread; the update is posted asynchronously to the UI thread,
                // so lines keep call order. For example, printLn("a") then printLn("b") shows
                // "a\nb", scrolled to the last line.
                Display display = PlatformUI.getWorkbench().getDisplay();
                display.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        // A posted runnable can run after the dialog closed, so a disposed text
                        // box is skipped.
                        if(!fTextBox.isDisposed())
                        {
                            if(fTextToDisplay == null)
                            {
                                fTextToDisplay = text;
                            }    
                            else 
                            {
                                fTextToDisplay += "\n" + text; //$NON-NLS-1$
                                   
                            }
                            fTextBox.setText(fTextToDisplay);
                            fTextBox.setTopIndex(fTextBox.getLineCount());
                        }
                    }
                });
            }
            
            /**
             * Clears the buffer before printing, so the text is replaced instead of appended; the
             * countdown uses this to redraw its message each tick.
             */
            public void setText(final String text)
            {
                fTextToDisplay = null;
                printLn(text);
            }
            
            /**
             * Posts the enable change to the UI thread; getButton can return null before the
             * button bar exists, and then nothing happens.
             */
            public void setButtonEnabled(int button, final boolean enabled)
            {
                // if the dialog has been closed, we are done
                if (dialogDisposed)
                    return;
                
                final int index = button;
                Display display = PlatformUI.getWorkbench().getDisplay();
                display.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        Button button = getButton(index);
                        if (button != null)
                            button.setEnabled(enabled);
                    }
                });
            }
        }
        
        /**
         * Monitor shared by DebugServerProgressDialog.close(), which notifies, and the identify
         * worker, which waits on it.
         */
        final Object dsLock = new Object();
        
        /**
         * True only for a real target whose first device is in the MSP430 family; a null or
         * non-real target, or one with no devices, gives false.
         */
        public boolean canIdentifyConnections(Target target) {
            if(target == null || !target.isReal())
                return false;
            
            Device[] devices = target.getDevices().toArray(new Device[0]);
            if(devices.length == 0)
               return false;
            if(devices[0].getISAFamily().toCommonType() == ICommonTypes.DeviceFamily.MSP430)
                return true;
            
            return false;
        }

        /**
         * Mirror of canIdentifyConnections for real targets with at least one device. When the
         * first device is MSP430 only identify applies; otherwise only verify does.
         */
        public boolean canVerifyConnections(Target target) {           
            if(target == null || !target.isReal())
                return false;
            
            Device[] devices = target.getDevices().toArray(new Device[0]);
            if(devices.length == 0)
               return false;
            if(devices[0].getISAFamily().toCommonType() == ICommonTypes.DeviceFamily.MSP430)
                return false;
            
            return true;
        }

        public boolean canIdentifyConnection(Target target, SetupItem connection) {
            if(!canIdentifyConnections(target) || connection == null)
                return false;
            
            return true;
        }

        /**
         * Also opens the connection's own setup file (connection.fileName) and requires the
         * diagnostic command key; a HardwareDbException while opening counts as not verifiable.
         */
        public boolean canVerifyConnection(Target target, SetupItem connection) {
            if(!canVerifyConnections(target) || connection == null)
                return false;
            
            try
            {
                IFlatSystemSetupFile setupFile = SystemSetupWriter.getInstance().openFlatSystemSetupFile(connection.fileName);
                Map<String,String> connProps = setupFile.getConnectionProperties();
			
				//Check if connection XML file has a "Diagnostic Command" field
				if ( connProps.containsKey(PROP__DIAGNOSTIC_COMMAND) )
					return true;
				else
                	return false;
            }
            catch(HardwareDbException e)
            {
                return false;
            }
        }

        /**
         * Verify is tried first. A non-MSP430 connection without a diagnostic command fails both
         * checks, and then nothing is shown at all.
         */
        public void start(Target target, SetupItem connection) {
            if(canVerifyConnection(target, connection))
                verifyTarget(target, connection);
            else if(canIdentifyConnection(target, connection))
                identifyTarget(target, connection);
        }
        
        /**
         * Uses the CCE engine to verify the connection and target.
         */
        private void verifyTarget(final Target target, final SetupItem connection) {  

            // The worker may print before open() is called. Its updates are asyncExec runnables,
            // which run only once open() has built the text box and entered its event loop.
            final DebugServerProgressDialog dialog = new DebugServerProgressDialog(parent.getShell(), CCSDebugUIMessages.connectionDiagnosticDelegate_verifyConnectStatusTitle);
            
            Thread thread = new Thread() {
                public void run() { 
                    // create a new temp CCXML file using the selected device/connection
                    String ccxmlFile = createTemporaryCcxmlFile(testIdentifyFileName, connection, target);                  
                    if(ccxmlFile == null) {
                        dialog.printLn(CCSDebugUIMessages.connectionDiagnosticDelegate_createCcxmlFailed);
                        dialog.setButtonEnabled(IDialogConstants.OK_ID, true);
                        return;
                    }

                    try
                    {
                        // Read system setup file to obtain diagnostic command from the connection properties
                        IFlatSystemSetupFile setupFile = SystemSetupWriter.getInstance().openFlatSystemSetupFile(ccxmlFile);
        				String diagnosticCommand = null;
                        Map<String,String> connProps = setupFile.getConnectionProperties();
                        if (connProps.containsKey(PROP__DIAGNOSTIC_COMMAND)) {
                        	diagnosticCommand = connProps.get(PROP__DIAGNOSTIC_COMMAND);
                        }
                        
                        // With no command, no process runs and the finally block only enables the
                        // button and deletes the file.
                        if ( diagnosticCommand != null )
                        {
	                        // The engine returns a started Process for the ccxml and command; the
	                        // header lines are printed after launch but before any output is read.
	                        Process p = CCEDebugEngine.instance().testConnection(ccxmlFile, 0, diagnosticCommand);                        
							dialog.printLn(CCSDebugUIMessages.connectionDiagnosticDelegate_verifyConnectionStart);
	                        dialog.printLn(NLS.bind(CCSDebugUIMessages.connectionDiagnosticDelegate_verifyConnectionExecuteCommand, diagnosticCommand));
	                        dialog.printLn(CCSDebugUIMessages.connectionDiagnosticDelegate_verifyConnectionResult);
	                        // Two reader threads drain stdout and stderr at the same time, so
	                        // neither pipe can fill and stall the process; lines from both
	                        // interleave in the log.
	                        StreamReader inputReader = new StreamReader(dialog, p.getInputStream());
	                        StreamReader errorReader = new StreamReader(dialog, p.getErrorStream());     
	                        inputReader.start();
	                        errorReader.start();							
	                        try {
	                            // Waiting for the exit and both readers ensures the end marker
	                            // prints after all process output.
	                            p.waitFor();
	                            inputReader.join();
	                            errorReader.join();
	                        } catch (InterruptedException e) {
	                            //do nothing.
	                        } finally {							
	                            dialog.printLn(CCSDebugUIMessages.connectionDiagnosticDelegate_verifyConnectionEnd);
	                            // Blank line separating this run's output from anything printed
	                            // later.
	                            dialog.printLn("");
	                        }
                        }
                    }
                    catch(IOException ioe)
                    {
                        // Open or read failures are reported in the log, and the finally block
                        // still enables the button and deletes the file.
                        dialog.printLn(ioe.getMessage());
                    }
                    catch (HardwareDbException hwe)
                    {
                        dialog.printLn(hwe.getMessage());
                    }
                    finally
                    {
                        // enable the button and delete the .ccxml
                        dialog.setButtonEnabled(IDialogConstants.OK_ID, true);
                        
                        if(ccxmlFile != null) {                          
                            File f = new File(ccxmlFile);
                            if(f != null) {                            
                                f.delete();
                            }
                        }
                    }                    
                }
            };
            
            // open() blocks on the UI thread until the dialog closes; join then waits for the
            // worker to finish its cleanup before returning.
            thread.start();
            dialog.open();
            
            // wait for the thread to finish and display the dialog
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                // do nothing.
            }
        }
        
        /**
         * Uses the debug engine to detect the connection and target.
         */
        private void identifyTarget(final Target target, final SetupItem connection) {  

            // Same dialog, thread and cleanup structure as verifyTarget, but the worker stays
            // alive until the dialog is closed.
            final DebugServerProgressDialog dialog = new DebugServerProgressDialog(parent.getShell(), CCSDebugUIMessages.connectionDiagnosticDelegate_identifyConnectStatusTitle);
            
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    // verify that we have a target and connection defined
                    if(target == null || !target.isReal() || connection == null)
                        return;
                    
                    // print out some initial details
                    dialog.printLn(CCSDebugUIMessages.connectionDiagnosticDelegate_connectStatusMessage1);
                    
                    // create a new temp CCXML file using the selected device/connection
                    String ccxmlFile = createTemporaryCcxmlFile(testIdentifyFileName, connection, target);                  
                    if(ccxmlFile == null) {
                        dialog.printLn(CCSDebugUIMessages.connectionDiagnosticDelegate_createCcxmlFailed);
                        dialog.setButtonEnabled(IDialogConstants.OK_ID, true);
                        return;
                    }

                    // create a local variable for the dialog listener
                    // so we can remove this later.
                    IObjectEventListener<IBaseDialog> onDialogListener = null;
                    
                    // Kept outside the try so the finally block can detach the listener from the
                    // application that was created.
                    IApplication app = null;
                    try
                    {
                        // launch DS, passing in the .ccxml
                        app = DebugEngineFactory.getInstance().createApplication();
                        // Routes message dialogs raised by the debug application either into this
                        // log or into a real dialog.
                        onDialogListener = new IObjectEventListener<IBaseDialog>(){
                            public void onEvent(IBaseDialog dlg) {

                                // When the main thread is blocked, the message text goes into the
                                // log instead; otherwise a DSDialogManager shows it only if
                                // dlg.setDisplayed() returns true.
                                if(isMainThreadBlocked())
                                {
                                    // if the UI is blocked, print the message into the progress dialog instead
                                    dialog.printLn("DS Error Message is requested while the UI thread is blocked.");
                                    dialog.printLn(dlg.getMessage());
                                }
                                else if(dlg.setDisplayed() == true)
                                    new DSDialogManager(dlg).display();       
                                                               
                            }  
                            
                            // Returns true if the main thread is currently waiting inside a DSF Query.get() call,
                            // in which case it is considered blocked.
                            final boolean isMainThreadBlocked()
                            {
                            	 // Takes a snapshot of every live thread's stack and returns true
                            	 // when the thread named "main" has a frame of
                            	 // org.eclipse.cdt.dsf.concurrent.Query.get; no such frame, or no
                            	 // such thread, gives false.
                            	 for (Map.Entry<Thread,StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) 
                                 {
                            		 final Thread thread = e.getKey();
                              		
                            		 if ("main".equals(thread.getName()))
                            		 {
                            			 for (StackTraceElement s : e.getValue()) 
                                         {
                                       		  	 if ("org.eclipse.cdt.dsf.concurrent.Query".equals(s.getClassName()) &&
                                       		  	    "get".equals(s.getMethodName()))
                                       		  		 return true;
                                         }	
                            		 }
                                 }
                            	 
                            	 return false;
                            }
                        };
                        
                        app.onMessageDialog().addIObjectEventListener(onDialogListener);
                        // One-element array so the anonymous callback can hand an error message to
                        // this thread; a non-null entry means configuration failed.
                        final String[] configResult = new String[1];
                        // The callback enables the button in both cases. An exception with a
                        // message is logged and recorded, while a null exception or message starts
                        // the countdown job instead.
                        app.configure(ccxmlFile, new IObjectEventListener<IApplication.InitializationException>() {

							@Override
							public void onEvent(
									IApplication.InitializationException exception) {
								
								String message = exception == null ? null : exception.getMessage();
			                    if (message != null) {
			                        configResult[0] = message;
			                        dialog.printLn(message);
			                        dialog.setButtonEnabled(IDialogConstants.OK_ID, true);
				                } else {
				                        dialog.setButtonEnabled(IDialogConstants.OK_ID, true);
				                        UpdateDSProgressDialog job = new UpdateDSProgressDialog(dialog);
				                        job.setSystem(true);
				                        job.schedule();
				                }
							}
                        	
                        });
                        
                        // Blocks until close() notifies. Then, only if no error was recorded and
                        // the application reports itself configured, it is deconfigured with a
                        // no-op completion listener.
                        synchronized(dsLock)
                        {
                        	dsLock.wait();

                        	if(configResult[0] == null && app.isConfigured())
                        		app.deConfigure(new ISimpleEventListener(){public void onEvent(){}});
                        }                        
                    }
                    catch(Exception e)
                    {
                        // show the failure and let the user close the dialog
                        dialog.printLn(String.valueOf(e.getMessage()));
                        // Any failure, including an interrupted wait, is logged; String.valueOf
                        // turns a null message into the text "null".
                        dialog.setButtonEnabled(IDialogConstants.OK_ID, true);
                    }
                    finally
                    {
                        // make sure we remove the listener
                        if(app != null && onDialogListener != null)
                            app.onMessageDialog().removeIObjectEventListener(onDialogListener);
                        
                        // delete the .ccxml
                        if(ccxmlFile != null) {                          
                            File f = new File(ccxmlFile);
                            if(f != null) {                            
                                f.delete();
                            }
                        }
                    }                    
                }
            });
            
            // open() blocks until the user closes the dialog or the countdown does; close() then
            // releases the worker, and join waits for its cleanup.
            thread.start();
            dialog.open();
            
            // wait for the thread to finish and display the dialog
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                // do nothing.
            }
        }

        /**
         * Fixed name shared by both diagnostic paths inside the .tempFiles folder.
         */
        final static String testIdentifyFileName = "testIdentify.ccxml";   
        
        /*
         * Creates and saves the ccxml file. Returns the name of it
         */
        final String createTemporaryCcxmlFile(String fileName, SetupItem setupItem, Target target) {
            // create it in the workspace directory
            IWorkspaceRoot wsr = ResourcesPlugin.getWorkspace().getRoot();      
            // The folder sits directly under the workspace location, for example /ws/.tempFiles,
            // giving /ws/.tempFiles/testIdentify.ccxml; mkdir creates only that last level.
            IPath tempFilesDir = wsr.getLocation().append(".tempFiles");
            
            // create the folder if it doesn't exist
            if(!tempFilesDir.toFile().exists()) {
                new File(tempFilesDir.toString()).mkdir();
            }
            
            // Checked again because mkdir can fail. If it did, null is returned and the callers
            // print the creation-failed message.
            if(tempFilesDir.toFile().exists()) {
               IPath ccxmlFile = tempFilesDir.append(fileName);
               // Builds the configuration from the chosen connection's setup item combined with
               // the target's own setup item, and returns the full path.
               SystemSetupWriter.getInstance().createNewConfiguration(ccxmlFile.toString(), setupItem, target.getSetupItem());                
               
               return ccxmlFile.toString();
            }

            return null;
        }

        /**
         * Timer job to keep updating the DS progress dialog.
         * When the dialog timer runs out, the dialog is closed.
         */
        class UpdateDSProgressDialog extends Job 
        {
            private DebugServerProgressDialog dialog;
            /**
             * Seconds shown in the countdown, printed and then decremented each tick. Ticks one to
             * thirty-one show 30 down to 0, and the next tick sees -1 and closes the dialog.
             */
            private int timeLeft = 30;
            
            public UpdateDSProgressDialog(DebugServerProgressDialog dialog)
            {
                // Marked as a system job by its caller, so it does not appear in the progress UI.
                super("Update DS Progress Dialog"); //$NON-NLS-1$
                this.dialog = dialog;
            }

            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                // update the status message
                Display display = PlatformUI.getWorkbench().getDisplay();
                // syncExec makes the disposed check, the close and the redraw finish on the UI
                // thread before the reschedule decision below.
                display.syncExec(new Runnable()
                {
                    public void run()
                    {
                        // if the progress dialog has been disposed, we have no
                        // work left to do.
                        if (dialog.isDisposed())
                        {
                            return;
                        }

                        // if we timed out, close the dialog.
                        if (timeLeft < 0)
                        {
                            // close() sets the disposed flag, so the setText call that follows
                            // prints nothing and the job stops rescheduling.
                            dialog.close();
                        }
                        
                        String text = NLS.bind(CCSDebugUIMessages.connectionDiagnosticDelegate_connectStatusMessage2, timeLeft--);
                        dialog.setText(text); 
                    }
                });

                // reschedule ourselves until the dialog is gone
                if (!dialog.isDisposed())
                    schedule(1000);

                return Status.OK_STATUS;
            }
        }
        
        /**
         * Copies a process stream into the dialog line by line until end of stream, on its own
         * thread so stdout and stderr can be read together.
         */
        private class StreamReader extends Thread
        {
        	private InputStream      input;
        	private DebugServerProgressDialog output;
        	public StreamReader(DebugServerProgressDialog output, InputStream input) {
        		this.input = input;
        		this.output = output;
        	}
        	
        	public void run()
        	{
        		// Decodes with the platform default charset; the finally block closes this reader
        		// and with it the process stream.
        		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        		String line;
				try {
					line = reader.readLine();
	        		while(line != null) {
	        			output.printLn(line);      
	        			line = reader.readLine();
	        		}
				} catch (IOException e) {
					output.printLn(e.getMessage());   
					// Logs the read error and sets this reader thread's interrupt flag; the loop
					// stops and the stream is closed.
					Thread.currentThread().interrupt();
				}		
				finally
				{
					try 
					{ 
						reader.close(); 
					} 
					catch (IOException e) 
					{  /* do nothing */ }
				}
        	}       
        }
    }
}
