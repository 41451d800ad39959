/*
 * Runs the memory view's fill, load and save commands, evaluates expressions synchronously and
 * names renderings. Each no-argument entry point opens a dialog that stores its settings in its
 * own workbench dialog-settings section. On OK it passes the collected parameters to the matching
 * two-argument method and logs any exception. Those methods find the DSF session of the thread
 * context and queue a Query on the session executor. The query asks the target's memory access or
 * symbol manager to do the work and hands it a listener built from the query and its request
 * monitor. Rendering names draw on one static counter that a lock guards.
 */
package com.ti.ccstudio.debug.ui.memoryView;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.memoryserver.AddressUtil;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.ExpressionEvaluationEventListener;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.LoadSaveMemoryWizard;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.LoadSaveMemoryWizard.LoadSaveMemoryOperationParameters;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.MemoryDumperWizardDialog;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.MemoryDumperWizardPage;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.MemoryFillDialog;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.types.IStringEventListener;
import com.ti.xpcom.XPCOMException;

import java.math.BigInteger;
import java.text.MessageFormat;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingType;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class TIMemoryUIUtil
{
    /**
     * Time in milliseconds that syncEvaluateExpressionToBigInteger waits for an evaluation result.
     * After that it stops waiting and logs a timeout.
     */
    public static final int TIME_OUT = 2000;
    /**
     * Suffix for the next name from getUniqueRenderingName. It starts at 1 and goes up by one on
     * every call from any caller, and is only touched while renderingCountLock is held.
     */
    private static int renderingCount = 1;
    private static Object renderingCountLock = new Object();

    public static final String MEMORY_BROWSER_ID = "org.eclipse.cdt.debug.ui.memory.memorybrowser.MemoryBrowser";
    public static final String MEMORY_RENDERING_ID = "com.ti.ccstudio.memory.ui.view.rendering";

    // Keys of rendering properties
    public static final String RENDERING_PROP_MEMORY_ANALYSIS =
        "com.ti.ccstudio.debug.ui.memoryView.rendering.memoryAnalysis";

    public static final String RENDERING_PROP_CACHE_HIGHLIGHT =
        "com.ti.ccstudio.debug.ui.memoryView.rendering.cacheHighlighting";

    public static final String RENDERING_PROP_CACHE_LINE_COLORING =
        "com.ti.ccstudio.debug.ui.memoryView.rendering.cacheLineColoring";

    public static final String RENDERING_PROP_VIRTUAL_PHYSICAL_VIEW =
        "com.ti.ccstudio.debug.ui.memoryView.rendering.memoryView";

    public TIMemoryUIUtil()
    {
    }

    /**
     * Evaluate expression and convert the result back to a BigInteger object
     *
     * @param expression
     * @param tdm
     *          the ThreadDMContext object as the context to evaluate
     * @return the result BigInteger object. null if tdm is null or no result arrived in time.
     * @throws Exception
     *             when there is error during evaluation
     */
    public static BigInteger syncEvaluateExpressionToBigInteger(String expression, ThreadDMContext tdm)
    throws Exception
    {
        long previousTime = 0;
        // The array and the lock are both passed to the listener, and result[0] is read after the
        // wait. If it is still null, the method returns null and raises no error.
        IExpressionEvaluationData[] result = new IExpressionEvaluationData[1];
        BigInteger value = null;

        /*
         * A new String instance is used as the lock so that it is not shared with an interned constant
         */
        Object expressionEvaluationLock = new String("ExpressionEvalLock");
        // With no thread context, nothing is requested and the result is null.
        if (tdm == null)
        {
            return value;
        }
        synchronized ( expressionEvaluationLock )
        {
            // The request is made while this thread holds the lock. A listener that notifies on
            // the lock from another thread must first take the monitor, which it can only do once
            // wait() has released it, so an early answer is not missed.
            tdm.getTask().getExpressionEvaluator().requestEvaluation(expression,
                    new ExpressionEvaluationEventListener(result, expressionEvaluationLock), false);

            previousTime = System.currentTimeMillis();
            try
            {
                // The wait ends on notify or after TIME_OUT ms. An interrupt also ends it, is
                // ignored, and the code goes on to check result[0].
                expressionEvaluationLock.wait(TIME_OUT);
            }
            catch ( InterruptedException e )
            {
            }
        }
        // The time is measured from just after the request, so a wait that ran the full 2000 ms is
        // logged as a timeout. This only logs and does not return, so any result present is still
        // handled below.
        if ( System.currentTimeMillis() - previousTime >= TIME_OUT )
        {
            Status status =
                new Status(
                    Status.ERROR,
                    "com.ti.ccstudio.debug.ui",
                    0,
                    "Time out for evaluating expression " + expression,
                    null);
            CCSDebugPlugin.log(status);
        }

        // A null entry means no answer came back in time. The method falls through and returns
        // null.
        if (result[0] != null)
        {
            String errorMessage = result[0].getErrorMessage();
            // A null or empty error message is taken as a successful evaluation.
            if (( errorMessage == null) || (errorMessage.length() <= 0 ))
            {
                try
                {
                    // The value of the lvalue is read as a 64-bit long and turned into a
                    // BigInteger by AddressUtil.createBigInteger.
                    value =
                        AddressUtil
                            .createBigInteger(result[0].getLValue().getValue().getDspValue().toLongLong());
                }
                catch ( Exception e )
                {
                    // Any failure while pulling out the value is logged and rethrown unchecked,
                    // with the expression text first. String.valueOf turns a null expression into
                    // "null" instead of throwing.
                    CCSDebugPlugin.log(new StringBuilder(String.valueOf(expression)).append(" cannot be evaluated. ").append(e.getMessage()).toString());
                    throw new RuntimeException(new StringBuilder(String.valueOf(expression)).append(" cannot be evaluated. ").append(e.getMessage()).toString());
                }
            }
            else
            {
                // An error reported by the evaluator is logged and rethrown unchecked in the same
                // form as above.
                CCSDebugPlugin.log(new StringBuilder(String.valueOf(expression)).append(" cannot be evaluated. ").append(errorMessage).toString());
                throw new RuntimeException(new StringBuilder(String.valueOf(expression)).append(" cannot be evaluated. ").append(errorMessage).toString());
            }
        }

        return value;
    }

    /**
     * Interactive save: opens the load/save wizard in SAVE mode and runs the save for the active
     * debug thread. It returns quietly when the user cancels, and logs exceptions instead of
     * showing them.
     */
    public static void saveMemory()
    {
        // This may be null. The two-argument saveMemory then queues nothing.
        ThreadDMContext currentDMContext = DebugUIUtils.getActiveDebugThreadDMContext();

        LoadSaveMemoryWizard wizard = new LoadSaveMemoryWizard(PlatformUI.getWorkbench().getDisplay().getActiveShell(), // shell
            DebugUITools.getDebugContext(), currentDMContext, LoadSaveMemoryWizard.SAVE);

        // Setup dialog settings
        IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();

        // The section is created on first use, so setDialogSettings never gets null. Save, load
        // and fill each use their own section name.
        IDialogSettings wizardSettings = workbenchSettings.getSection("MemoryDumperSaveAction"); //$NON-NLS-1$
        if ( wizardSettings == null ) {
            wizardSettings = workbenchSettings.addNewSection("MemoryDumperSaveAction"); //$NON-NLS-1$
        }

        wizard.setDialogSettings(wizardSettings);

        MemoryDumperWizardDialog dialog =
            new MemoryDumperWizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell().getShell(),
                wizard);

        dialog.setMinimumPageSize(
            150,
            50);
        dialog.setTitle(wizard.getWindowTitle());
        dialog.create();

        // Open the dialog. If the OK button is pressed,
        // start the memory save operation.
        if ( dialog.open() != Window.OK ) {
            return;
        }

        try
        {
            LoadSaveMemoryOperationParameters userData = dialog.getData();

            IPath inputPath = new Path(userData.getPath());
            // A relative path is only reported. The user is shown the absolute path it resolves
            // to, and the save still goes ahead with getAbsolutePath.
            if ( false == inputPath.isAbsolute() )
            {

                MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                    CCSDebugUIMessages.MemorySave_dialog_title,
                    MessageFormat.format(CCSDebugUIMessages.MemorySave_Destination_Info_Msg,
                        userData.getAbsolutePath()));
            }

            // Exceptions thrown inside the queued query go to its request monitor, so this catch
            // only sees errors raised before or during queuing.
            TIMemoryUIUtil.saveMemory(currentDMContext, dialog.getData());
        }
        catch ( Exception e )
        {
            Status status =
                new Status(
                    Status.ERROR,
                    "com.ti.ccstudio.debug.ui",
                    0,
                    new StringBuilder("Failed to save memory.\n").append(e.getMessage()).toString(),
                    e);
            CCSDebugUIPlugin.log(status);
        }
    }

    /**
     * Interactive load: opens the load/save wizard in LOAD mode and runs the load for the active
     * debug thread. It returns quietly when the user cancels and logs exceptions. There is no
     * relative-path notice here.
     */
    public static void loadMemory()
    {
        ThreadDMContext currentDMContext = DebugUIUtils.getActiveDebugThreadDMContext();

        LoadSaveMemoryWizard wizard = new LoadSaveMemoryWizard(PlatformUI.getWorkbench().getDisplay().getActiveShell(), // shell
            DebugUITools.getDebugContext(), currentDMContext, LoadSaveMemoryWizard.LOAD);

        // Setup dialog settings
        IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();

        // The section is created on first use, so setDialogSettings never gets null.
        IDialogSettings wizardSettings = workbenchSettings.getSection("MemoryDumperLoadAction"); //$NON-NLS-1$
        if ( wizardSettings == null ) {
            wizardSettings = workbenchSettings.addNewSection("MemoryDumperLoadAction"); //$NON-NLS-1$
        }

        wizard.setDialogSettings(wizardSettings);

        MemoryDumperWizardDialog dialog =
            new MemoryDumperWizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell().getShell(),
                wizard);

        dialog.setMinimumPageSize(
            150,
            50);
        dialog.setTitle(wizard.getWindowTitle());
        dialog.create();

        // Open the dialog. If the OK button is pressed,
        // start the memory load operation.
        if ( dialog.open() != Window.OK ) {
            return;
        }

        try
        {
            // Only failures before or during queuing reach this catch. Failures inside the query
            // go to its request monitor.
            TIMemoryUIUtil.loadMemory(currentDMContext, dialog.getData());
        }
        catch ( Exception e )
        {
            Status status =
                new Status(
                    Status.ERROR,
                    "com.ti.ccstudio.debug.ui",
                    0,
                    new StringBuilder("Failed to load memory.\n").append(e.getMessage()).toString(),
                    e);
            CCSDebugUIPlugin.log(status);
        }
    }

    /**
     * Interactive fill: MemoryFillDialog gets only the debug context. The thread context is
     * fetched separately and passed along when the fill runs.
     */
    public static void fillMemory()
    {
        ThreadDMContext currentDMContext = DebugUIUtils.getActiveDebugThreadDMContext();

        MemoryFillDialog dialog = new MemoryFillDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
            DebugUITools.getDebugContext());

        // Setup dialog settings
        IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
        // The section is created on first use, so setDialogSettings never gets null.
        IDialogSettings dialogSettings = workbenchSettings.getSection("MemoryDumperFillAction"); //$NON-NLS-1$
        if ( dialogSettings == null ) {
            dialogSettings = workbenchSettings.addNewSection("MemoryDumperFillAction"); //$NON-NLS-1$
        }
        dialog.setDialogSettings(dialogSettings);


        dialog.create();

        if ( dialog.open() != Window.OK ) {
            return;
        }

        try
        {
            // Only failures before or during queuing reach this catch. Failures inside the query
            // go to its request monitor.
            TIMemoryUIUtil.fillMemory(currentDMContext, dialog.getData());
        }
        catch ( Exception e )
        {
            Status status =
                new Status(
                    Status.ERROR,
                    "com.ti.ccstudio.debug.ui",
                    0,
                    new StringBuilder("Failed to fill memory.\n").append(e.getMessage()).toString(),
                    e);
            CCSDebugUIPlugin.log(status);
        }
    }

    /**
     * Queues a fill of target memory for the given thread. It does nothing when the context is
     * null or no DSF session is registered under its session id. It returns once the query is
     * queued, not when the fill is done.
     */
    public static void fillMemory(ThreadDMContext currentDMContext, final LoadSaveMemoryOperationParameters data)
    throws Exception
    {
        final ThreadDMContext tdc = currentDMContext;

        if ( tdc != null ) {
            DsfSession session = DsfSession.getSession(tdc.getSessionId());
            if ( session == null ) {
                return;
            }
            // execute() runs on the session's executor thread, not on the caller's thread.
            Query<Object> query = new Query<Object>() {
                @Override
                protected void execute(DataRequestMonitor<Object> rm) {
                    try {
                        // This method hands completion to the listener, which gets this query and
                        // rm. Only exceptions raised here fail rm directly.
                        IStringEventListener listner = new FillMemoryListener(this, rm);
                        IMemoryAccess memoryAccess = tdc.getTask().getMemoryAccess();
                        // The fill pattern is converted using the DSP value type chosen in the
                        // dialog.
                        IDspValue fillData = memoryAccess.createDspValue(data.getDspValueType(), data.getFillData());
                        // Only the first address is used. It is parsed as hex with no prefix, so
                        // "8000" gives 32768, while "0x8000" throws NumberFormatException, which
                        // the catch below turns into a failed rm.
                        IDspValue address =
                            memoryAccess.createDspValue(IDspValue.Type.DATA64, new BigInteger(
                                data.getAddressList()[0], 16).longValue());
                        int memPage = data.getMemoryPageNumber();
                        // Unlike save and load, the size is evaluated as an expression against the
                        // thread, not parsed as hex. This waits on the executor thread for up to
                        // TIME_OUT ms. A null result makes the next line throw, which also fails
                        // rm.
                        BigInteger sizeValue = syncEvaluateExpressionToBigInteger(data.getDataSizeList()[0], tdc);
                        // intValue keeps only the low 32 bits, so a size of 0x100000000 becomes 0.
                        int size = sizeValue.intValue();
                        memoryAccess.requestMemoryFill(address, memPage, size, fillData, listner);
                    } catch (XPCOMException x) {
                        CCSDebugPlugin.failRequest(rm, 10004, x);
                    } catch (Exception ex) {
                        CCSDebugPlugin.failRequest(rm, 10004, ex);
                    }
                }
            };
            session.getExecutor().execute(query);
        }
    }

    /**
     * Queues a save of target memory to a file, in the format chosen by the file type. It does
     * nothing when the context is null or no session is found, and it returns once the query is
     * queued.
     */
    public static void saveMemory(ThreadDMContext currentDMContext, final LoadSaveMemoryOperationParameters data)
    throws Exception
    {
        final ThreadDMContext tdc = currentDMContext;

        if ( tdc != null ) {
            DsfSession session = DsfSession.getSession(tdc.getSessionId());
            if ( session == null ) {
                return;
            }
            Query<Object> query = new Query<Object>() {
                @Override
                protected void execute(DataRequestMonitor<Object> rm) {
                    try {
                        IStringEventListener listener = new SaveMemoryListener(this, rm);
                        IMemoryAccess memoryAccess = tdc.getTask().getMemoryAccess();
                        // The absolute path is passed in portable form, with '/' as the separator
                        // on every platform.
                        String path = new Path(data.getAbsolutePath()).toPortableString();
                        // A file type with no case here issues no request.
                        switch ( data.getFileType() )
                        {
                            case TI_DATA:
                                IDspValue address =
                                    memoryAccess.createDspValue(IDspValue.Type.DATA64, new BigInteger(
                                        data.getAddressList()[0], 16).longValue());
                                int memPage = data.getMemoryPageNumber();
                                // Sizes are parsed as hex with no prefix, so "400" gives 1024.
                                // intValue keeps only the low 32 bits.
                                int size = new BigInteger(data.getDataSizeList()[0], 16).intValue();
                                // TI data files also take the format index and the append flag
                                // from the dialog.
                                memoryAccess.requestMemorySaveData(
                                    address,
                                    memPage,
                                    size,
                                    path,
                                    data.getFormatTypeIndex(),
                                    data.isAppend(),
                                    listener);
                                break;
                            case TI_RAW:
                                address =
                                    memoryAccess.createDspValue(IDspValue.Type.DATA64, new BigInteger(
                                        data.getAddressList()[0], 16).longValue());
                                memPage = data.getMemoryPageNumber();
                                size = new BigInteger(data.getDataSizeList()[0], 16).intValue();
                                // Raw files take the type size and the byte-swap flag instead of a
                                // format.
                                memoryAccess.requestMemorySaveRaw(
                                    address,
                                    memPage,
                                    size,
                                    path,
                                    data.getTypeSize(),
                                    data.isSwapped(),
                                    listener);
                                break;
                            // COFF saves take every address/size pair, not just the first.
                            case Coff:
                                String[] addressList = data.getAddressList();
                                String[] dataSizeList = data.getDataSizeList();
                                long[] longArrayAddressList = null;
                                int[] intArrayDataSizeList = null;

                                longArrayAddressList = new long[addressList.length];
                                intArrayDataSizeList = new int[dataSizeList.length];
                                // Pairs are matched by index, and the loop runs over addressList's
                                // length. dataSizeList must be at least as long, otherwise
                                // indexing throws and the catch fails rm.
                                if (addressList != null && addressList.length > 0 &
                                    dataSizeList != null && dataSizeList.length > 0) {
                                    for (int i=0; i < addressList.length; i++) {
                                        // Each address and each size is parsed as hex in the same
                                        // way as the single-range cases.
                                        longArrayAddressList[i] = new BigInteger(addressList[i], 16).longValue();
                                        intArrayDataSizeList[i] = new BigInteger(dataSizeList[i], 16).intValue();
                                    }
                                    memPage = data.getMemoryPageNumber();
                                    memoryAccess.requestMemorySaveCoff(
                                        path,
                                        memPage,
                                        longArrayAddressList,
                                        intArrayDataSizeList,
                                        listener);
                                }
                                break;
                            // Binary saves pass only the range, the page and the path.
                            case Binary:
                                address =
                                    memoryAccess.createDspValue(IDspValue.Type.DATA64, new BigInteger(
                                        data.getAddressList()[0], 16).longValue());
                                memPage = data.getMemoryPageNumber();
                                size = new BigInteger(data.getDataSizeList()[0], 16).intValue();
                                memoryAccess.requestMemorySaveBin(address, memPage, size, path, listener);
                                break;
                            default:
                                break;
                        }
                    }
                    catch (Exception x) {
                        CCSDebugPlugin.failRequest(rm, 10004, x);
                    }
                }
            };
            session.getExecutor().execute(query);
        }
    }

    /**
     * Queues a load of a file into target memory, with the file type choosing the request. It does
     * nothing when the context is null or no session is found, and it returns once the query is
     * queued.
     */
    public static void loadMemory(ThreadDMContext currentDMContext, final LoadSaveMemoryOperationParameters data)
    throws Exception
    {
        final ThreadDMContext tdc = currentDMContext;

        if ( tdc != null ) {
            DsfSession session = DsfSession.getSession(tdc.getSessionId());
            if ( session == null ) {
                return;
            }
            Query<Object> query = new Query<Object>() {
                @Override
                protected void execute(DataRequestMonitor<Object> rm) {
                    try {
                        IStringEventListener listener = new LoadMemoryListener(this, rm);
                        IMemoryAccess memoryAccess = tdc.getTask().getMemoryAccess();
                        // For TI data files, the runtime type of the format picks the request: a
                        // FileFormatType leads to requestMemoryLoad and a SupportedType to
                        // requestMemoryLoadData. Any other type issues no request.
                        Object f = data.getFormat();
                        String path = new Path(data.getAbsolutePath()).toPortableString();
                        switch ( data.getFileType() )
                        {
                            case TI_DATA:
                                IDspValue address =
                                    memoryAccess.createDspValue(IDspValue.Type.DATA64, new BigInteger(
                                        data.getAddressList()[0], 16).longValue());
                                int memPage = data.getMemoryPageNumber();

                                if ( f instanceof MemoryDumperWizardPage.FileFormatType )
                                {
                                    // The size is parsed as hex, so "400" gives 1024.
                                    int size = new BigInteger(data.getDataSizeList()[0], 16).intValue();
                                    memoryAccess.requestMemoryLoad(address, memPage, size, path, listener);
                                }
                                else if ( f instanceof IDspValue.SupportedType )
                                {
                                    int size = new BigInteger(data.getDataSizeList()[0], 16).intValue();
                                    memoryAccess.requestMemoryLoadData(address, memPage, size, path, listener);
                                }
                                break;
                            case TI_RAW:
                                address =
                                    memoryAccess.createDspValue(IDspValue.Type.DATA64, new BigInteger(
                                        data.getAddressList()[0], 16).longValue());
                                memPage = data.getMemoryPageNumber();
                                // Raw loads are given no size, only the address, the page, the
                                // path, the type size and the swap flag.
                                memoryAccess.requestMemoryLoadRaw(
                                    address,
                                    memPage,
                                    path,
                                    data.getTypeSize(),
                                    data.isSwapped(),
                                    listener);
                                break;
                            case Coff:
                            // COFF and HEX ignore the address, page and size fields and use only
                            // the path.
                            case HEX:
                                // COFF and HEX files are loaded as programs
                                tdc.getTask().getSymbolManager().requestProgramLoad(path, listener);
                                break;

                            case Binary:
                                // A binary load uses only the first address, parsed as hex, as its
                                // load address. The page and size are not passed.
                                tdc.getTask().getSymbolManager().requestBinFileProgramLoad(
                                    path,
                                    new BigInteger(data.getAddressList()[0], 16).longValue(),
                                    listener);
                                break;

                            default:
                                break;
                        }
                    } catch (Exception x) {
                        CCSDebugPlugin.failRequest(rm, 10004, x);
                    }
                }

            };
            session.getExecutor().execute(query);
        }
    }

    /**
     * Returns "<rendering type label> <n>", falling back to the memory view title when the type is
     * unknown or its label is empty. For example, label "Hex" with the counter at 3 gives "Hex 3"
     * and moves the counter to 4. The counter is shared across all types, so the numbers are
     * unique but not consecutive for any one type.
     */
    public static String getUniqueRenderingName(IMemoryRendering rendering)
    {
        // Return a unique name for the rendering
        String name = "";

        // Need synchronized for more than one thread to access it simultaneously
        synchronized( renderingCountLock ) {

            IMemoryRenderingType type =
                DebugUITools.getMemoryRenderingManager().getRenderingType(rendering.getRenderingId());
            if (type != null) {
                name = type.getLabel();
            }
            if (name.length() == 0) {
                name = CCSDebugUIMessages.MemoryView_instance_title;
            }

            name = name + " " + renderingCount;
            renderingCount++;
        }
        return name;
    }
}
