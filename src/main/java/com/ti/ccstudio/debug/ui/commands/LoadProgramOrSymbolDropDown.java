/*
 * Builds a drop-down menu from the most recently used programs and symbol files. Each time items
 * are requested, serialized entries are merged into MRUProgramsList and one action per entry is
 * made, with a shortened label and an icon and enabled state that match its kind. A separator goes
 * first. Choosing an entry reloads that file in a background job after the same save-and-build
 * check the load handlers use, and any error is reported in a dialog.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.internal.MRUProgramsList;
import com.ti.ccstudio.debug.internal.ui.MRUProgramsListSerializer;
import com.ti.ccstudio.debug.internal.ui.program.load.options.BuildBeforeLoadCheck;
import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;

/**
 * LoadProgramOrSymbolDropDown
 * 
 * DropDown menu items list is based on what's in the MRUProgramsList
 */
public class LoadProgramOrSymbolDropDown extends AbstractDropDown
{
    /**
     * A menu action that copies the path, kind and offsets out of one MRU entry when built, so
     * running it later uses those values.
     */
    private class MyAction extends Action
    {
        final ContainerDMContext ctx;
        final boolean isSymbol;
        final boolean isAdded;
        final String path;
        final BigInteger codeOffset;
        final BigInteger dataOffset;

        // constructor
        MyAction(MRUProgramsList.SerializedData data, ContainerDMContext ctx)
        {
            // The label is the compressed path, with offsets appended for symbol entries that have
            // any.
            super(compressPath(data));

            this.ctx = ctx;
            this.isSymbol = data.isSymbol();
            this.isAdded = data.isAdded();
            this.path = data.getPath();
            this.codeOffset = data.getCodeOffset();
            this.dataOffset = data.getDataOffset();

            // Without a container context the action is disabled, whatever the entry kind.
            boolean enabled = (ctx != null);

            // if the last program was a symbol, create the LoadSymbol/AddSymbol icon
            if (data.isSymbol())
            {
                if (data.isAdded())
                {
                    setImageDescriptor(CCSDebugUIPlugin.getDefault().getImageDesc("ADD_E_SYMBOL"));  //$NON-NLS-1$
                    setDisabledImageDescriptor(CCSDebugUIPlugin.getDefault().getImageDesc("ADD_D_SYMBOL")); //$NON-NLS-1$
                }
                else
                {
                    setImageDescriptor(CCSDebugUIPlugin.getDefault().getImageDesc("LOAD_E_SYMBOL"));  //$NON-NLS-1$
                    setDisabledImageDescriptor(CCSDebugUIPlugin.getDefault().getImageDesc("LOAD_D_SYMBOL")); //$NON-NLS-1$
                }

                // Symbol entries are enabled only if the container can load a symbol; program
                // entries below need canAnyLoadProgram instead.
                if (enabled)
                    enabled = ctx.canAnyLoadSymbol();
            }
            // the last program was a program, create the LoadProgram icon
            else
            {
                setImageDescriptor(CCSDebugUIPlugin.getDefault().getImageDesc("LOAD_E_PROGRAM")); //$NON-NLS-1$
                setDisabledImageDescriptor(CCSDebugUIPlugin.getDefault().getImageDesc("LOAD_D_PROGRAM")); //$NON-NLS-1$

                if (enabled)
                    enabled = ctx.canAnyLoadProgram();
            }

            setEnabled(enabled);
        }

        @Override
        public void run()
        {
            // The constructor disables actions without a context, and this guard keeps run from
            // using a null one.
            if (ctx == null)
                return;

            String jobName = "Reloading " + path; //$NON-NLS-1$

            // The reload runs as a Job, not in the menu callback. It always returns OK_STATUS
            // because failures are reported through the error dialog, not through the job status.
            new Job(jobName) {

                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    BuildBeforeLoadCheck check = new BuildBeforeLoadCheck(path);
                    
                    if (check.saveAndBuildIfNeeded())
                    {
                        String error = null;

                        // Added symbol entries go to addSymbol and other symbol entries go to
                        // loadSymbol, both with the saved offsets; program entries use loadProgram
                        // with the path alone.
                        if (isSymbol)
                        {
                            // LoadSymbol
                            if (isAdded)
                            {
                                error = ctx.addSymbol(path, codeOffset, dataOffset);
                            }
                            else
                            {
                                error = ctx.loadSymbol(path, codeOffset, dataOffset);
                            }
                        }
                        else
                        {
                            // LoadProgram
                            error = ctx.loadProgram(path);
                        }

                        if (error != null)
                        {
                            String title = isSymbol ?
                                CCSDebugUIMessages.LoadSymbolsHandler_error_dialog_title :
                                    CCSDebugUIMessages.LoadProgramHandler_error_dialog_title;
                            CCSDebugPlugin.getDefault().getDebugUIDelegate().openError(
                                title, error);
                        }
                    }

                    return Status.OK_STATUS;
                }

            }.schedule();
        }
    }

    /**
     * A single separator instance, reused at the head of every item array this drop-down returns.
     */
    final IContributionItem separator = new Separator("mru_group"); //$NON-NLS-1$

    // constructor
    public LoadProgramOrSymbolDropDown()
    {
        super(false);
    }

    @Override
    protected IContributionItem[] getContributionItems(ContainerDMContext ctx)
    {
        ArrayList<IContributionItem> items = new ArrayList<IContributionItem>();

        // initialize serialized entries
        MRUProgramsListSerializer.instance().addSerializedEntries();

        if (MRUProgramsList.instance().hasEntries())
        {
            for (MRUProgramsList.SerializedData m : MRUProgramsList.instance().mruOutFiles)
            {
                MyAction action = new MyAction(m, ctx);
                items.add(new ActionContributionItem(action));
            }
        }

        // An empty list yields an empty array, with no lone separator.
        if (items.size() > 0)
            items.add(0, separator);

        return items.toArray(new IContributionItem[items.size()]);
    }

    /**
     * Shortens a path for a menu label. For example, C:/work/proj/src/sub/Debug/fib.out has six
     * segments, so it becomes C:, work, src, ..., Debug and fib.out joined by the platform
     * separator; the second segment is dropped along with the middle ones. Paths with four or
     * fewer segments are kept whole.
     */
    private String compressPath(MRUProgramsList.SerializedData data)
    {
        String fullPath = data.getPath();

        // create an eclipse Path
        Path path = new Path(fullPath);

        // Compress the path name with the format:
        //
        // d:<SEP>seg0<SEP>seg2<SEP>...<SEP>Debug<SEP>fibonacci.obj  (codeOffset,dataOffset)

        String ret = fullPath;

        String device = path.getDevice();

        // A path with no device gets an empty prefix, so a compressed label starts with the
        // separator.
        if (device == null)
            device = ""; //$NON-NLS-1$

        // if there are more than 4 segments, compress the path
        if (path.segmentCount() > 4)
        {
            // d:<SEP>seg0<SEP>seg2<SEP>...<SEP>Debug<SEP>prog.out
            ret = device + "" + File.separatorChar //$NON-NLS-1$
                + path.segment(0) + File.separatorChar
                + path.segment(2) + File.separatorChar
                + "..." + File.separatorChar //$NON-NLS-1$
                + path.segment(path.segmentCount() - 2) + File.separatorChar
                + path.lastSegment();
        }

        // append the offsets if it is a symbol and offsets are non-zero
        if (data.isSymbol() && ((!data.getCodeOffset().equals(BigInteger.ZERO))
            || (!data.getDataOffset().equals(BigInteger.ZERO))))
        {
            // Offsets print in decimal through BigInteger.toString, so a symbol with code offset
            // 256 and data offset 0 gets the suffix (256,0).
            ret += (" (" + data.getCodeOffset() + ","  //$NON-NLS-1$//$NON-NLS-2$
                + data.getDataOffset() + ")"); //$NON-NLS-1$
        }

        return ret;
    }
}
