/*
 * Stand-in for CDT DSF's Disassembly view: shows the instructions of the core selected in the Debug view, read
 * from the debug server stand-in, with the PC and the breakpoints that IBreakpointLocationProvider adapters place.
 */
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly;

import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IInstruction;
import com.ti.debug.engine.events.data.IMemoryChangedEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.DisassemblySelection;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IBreakpointLocationProvider;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblyPart;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointsListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

public class DisassemblyView extends ViewPart implements IDisassemblyPart, IDebugContextListener,
        IBreakpointsListener, ISelectionProvider {
    public static final String ID = "org.eclipse.cdt.dsf.debug.ui.disassembly.view";
    /** The id of the context menu, for menu contributions ("popup:#DisassemblyPartContext"). */
    public static final String CONTEXT_MENU_ID = "#DisassemblyPartContext";
    /**
     * The view shows a fixed window of LINES instructions from fStart and moves it to the PC when
     * needed, whereas CDT's Disassembly view scrolls freely and fetches further instructions as
     * the user scrolls.
     */
    private static final int LINES = 64, CONTEXT_LINES = 8;

    private Table fTable;
    private Text fGoTo;
    private IAdaptable fContext;
    private IDspTask fTask;
    private long fStart;
    private IInstruction[] fRows = new IInstruction[0];
    private final Document fDocument = new Document();
    private final List<ISelectionChangedListener> fSelectionListeners = new CopyOnWriteArrayList<>();
    private volatile boolean fRefreshPending, fFollowPc;
    private final ISimpleEventListener fStateListener = () -> scheduleRefresh(true);
    private final IObjectEventListener<IMemoryChangedEventData> fMemoryListener = d -> {
        if (d.getRegister() != null || d.getPage() == 0)
            scheduleRefresh(false);
    };

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(2, false));
        new Label(parent, SWT.NONE).setText("Go to:");
        fGoTo = new Text(parent, SWT.SINGLE | SWT.BORDER);
        fGoTo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fGoTo.setToolTipText("Address or expression, evaluated on the core");
        fGoTo.addListener(SWT.DefaultSelection, e -> goTo(fGoTo.getText()));
        // Instructions go into an SWT table with one row each, where CDT's view uses a source
        // viewer with rulers for breakpoints and the PC. The rows' text is also kept in fDocument
        // so that selections can still be text selections.
        fTable = new Table(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
        fTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        fTable.setHeaderVisible(true);
        String[] titles = { "", "Address", "Bytes", "Label", "Instruction" };
        int[] widths = { 24, 100, 110, 90, 220 };
        for (int i = 0; i < titles.length; i++) {
            TableColumn c = new TableColumn(fTable, SWT.LEFT);
            c.setText(titles[i]);
            c.setWidth(widths[i]);
        }
        fTable.addListener(SWT.Selection, e -> {
            SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
            for (ISelectionChangedListener l : fSelectionListeners)
                l.selectionChanged(event);
        });
        MenuManager menu = new MenuManager(CONTEXT_MENU_ID, CONTEXT_MENU_ID);
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(m -> m.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS)));
        fTable.setMenu(menu.createContextMenu(fTable));
        getSite().registerContextMenu(CONTEXT_MENU_ID, menu, this);
        getSite().setSelectionProvider(this);
        IDebugContextService service = DebugUITools.getDebugContextManager().getContextService(
                getSite().getWorkbenchWindow());
        service.addDebugContextListener(this);
        DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
        setContext(service.getActiveContext());
    }

    @Override
    public void dispose() {
        DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow())
                .removeDebugContextListener(this);
        DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
        setTask(null);
        super.dispose();
    }

    @Override
    public void setFocus() {
        fTable.setFocus();
    }

    @Override
    public void debugContextChanged(DebugContextEvent event) {
        if ((event.getFlags() & DebugContextEvent.ACTIVATED) != 0)
            setContext(event.getContext());
    }

    private void setContext(ISelection selection) {
        Object element = selection instanceof IStructuredSelection
                ? ((IStructuredSelection) selection).getFirstElement() : null;
        IAdaptable dmc = element instanceof IDMVMContext ? ((IDMVMContext) element).getDMContext() : null;
        IDspTask task = dmc != null ? dmc.getAdapter(IDspTask.class) : Adapters.adapt(element, IDspTask.class);
        fContext = task != null && element instanceof IAdaptable ? (IAdaptable) element : null;
        if (task != fTask) {
            setTask(task);
            fStart = -1;
        }
        if (!fTable.isDisposed())
            refresh();
    }

    private void setTask(IDspTask task) {
        if (fTask != null) {
            fTask.getUser().onStateChanged().removeISimpleEventListener(fStateListener);
            fTask.getMemoryAccess().onMemoryChanged().removeIObjectEventListener(fMemoryListener);
        }
        fTask = task;
        if (task != null) {
            task.getUser().onStateChanged().addISimpleEventListener(fStateListener);
            task.getMemoryAccess().onMemoryChanged().addIObjectEventListener(fMemoryListener);
        }
    }

    /** Refreshes once on the UI thread however many target events arrive meanwhile. */
    private void scheduleRefresh(boolean followPc) {
        if (followPc)
            fFollowPc = true;
        if (fRefreshPending || fTable.isDisposed())
            return;
        fRefreshPending = true;
        fTable.getDisplay().asyncExec(() -> {
            fRefreshPending = false;
            if (!fTable.isDisposed())
                refresh();
        });
    }

    private void goTo(String expression) {
        if (fTask == null)
            return;
        fTask.getExpressionEvaluator().requestEvaluation(expression, data -> {
            String error = data.getErrorMessage();
            getViewSite().getActionBars().getStatusLineManager().setErrorMessage(error.isEmpty() ? null : error);
            if (error.isEmpty()) {
                // Addresses are masked to 32 bits here, and getAddressOfLine builds Addr32, while
                // CDT's view also handles 64-bit addresses.
                fStart = data.getTargetData().toLongLong() & 0xFFFFFFFFL;
                refresh();
            }
        }, true);
    }

    private long pc() {
        long[] pc = { -1 };
        fTask.getExpressionEvaluator().requestEvaluation("PC", data -> {
            if (data.getErrorMessage().isEmpty())
                pc[0] = data.getTargetData().toLongLong();
        }, true);
        return pc[0];
    }

    @Override
    public void refresh() {
        long start = fStart;
        setContentDescription(fTask == null ? "No core selected" : fTask.getFullPathName());
        long pc = fTask == null ? -1 : pc();
        if (fTask != null && (fStart < 0 || (fFollowPc && (pc < fStart || pc >= fStart + 4L * LINES))))
            fStart = Math.max(0, pc - 4L * CONTEXT_LINES);
        fFollowPc = false;
        fRows = fTask == null ? new IInstruction[0] : fTask.getDisassembler().disassemble(fStart, LINES);
        if (fStart != start)
            fTable.deselectAll();
        fTable.setItemCount(fRows.length);
        Set<BigInteger> enabled = new HashSet<>(), disabled = new HashSet<>();
        breakpointAddresses(enabled, disabled);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fRows.length; i++) {
            IInstruction in = fRows[i];
            StringBuilder bytes = new StringBuilder();
            for (byte b : in.getBytes())
                bytes.append(String.format("%02X ", b));
            String label = fTask.getSymbolManager().getSymbolAt(in.getAddress());
            String[] cells = { "", String.format("0x%08X", in.getAddress()), bytes.toString().trim(),
                    label == null ? "" : label + ":", in.getText() };
            TableItem item = fTable.getItem(i);
            item.setText(cells);
            BigInteger a = BigInteger.valueOf(in.getAddress());
            String image = enabled.contains(a) ? IDebugUIConstants.IMG_OBJS_BREAKPOINT
                    : disabled.contains(a) ? IDebugUIConstants.IMG_OBJS_BREAKPOINT_DISABLED
                            : in.getAddress() == pc ? IDebugUIConstants.IMG_OBJS_INSTRUCTION_POINTER_TOP : null;
            item.setImage(0, image == null ? null : DebugUITools.getImage(image));
            text.append(String.join("  ", cells).trim()).append('\n');
        }
        fDocument.set(text.toString());
    }

    private void breakpointAddresses(Set<BigInteger> enabled, Set<BigInteger> disabled) {
        for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
            IBreakpointLocationProvider provider = Adapters.adapt(bp, IBreakpointLocationProvider.class);
            IAddress[] addresses = provider == null ? null : provider.getAddresses(bp, fContext);
            if (addresses == null)
                continue;
            boolean on;
            try {
                on = bp.isEnabled();
            } catch (CoreException e) {
                on = false;
            }
            for (IAddress a : addresses)
                (on ? enabled : disabled).add(a.getValue());
        }
    }

    @Override
    public IAddress getAddressOfLine(int line) {
        // Each row is exactly one instruction, so a line maps straight to its address; CDT's view
        // can interleave source and label lines with the instructions.
        return line >= 0 && line < fRows.length ? new Addr32(fRows[line].getAddress()) : null;
    }

    // ---- ISelectionProvider: the selected lines as a text selection of the view's lines

    @Override
    public ISelection getSelection() {
        int first = fTable.getSelectionIndex();
        int last = first;
        for (int i : fTable.getSelectionIndices())
            last = Math.max(last, i);
        try {
            int offset = first < 0 ? 0 : fDocument.getLineOffset(first);
            int end = first < 0 ? 0 : fDocument.getLineOffset(last) + fDocument.getLineLength(last);
            return new DisassemblySelection(new TextSelection(fDocument, offset, end - offset), this);
        } catch (org.eclipse.jface.text.BadLocationException e) {
            return new DisassemblySelection(new TextSelection(fDocument, 0, 0), this);
        }
    }

    @Override
    public void setSelection(ISelection selection) {
        if (selection instanceof TextSelection) {
            int line = ((TextSelection) selection).getStartLine();
            if (line >= 0 && line < fRows.length)
                fTable.setSelection(line);
        }
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        fSelectionListeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        fSelectionListeners.remove(listener);
    }

    // ---- IBreakpointsListener

    @Override
    public void breakpointsAdded(IBreakpoint[] breakpoints) {
        scheduleRefresh(false);
    }

    @Override
    public void breakpointsRemoved(IBreakpoint[] breakpoints, IMarkerDelta[] deltas) {
        scheduleRefresh(false);
    }

    @Override
    public void breakpointsChanged(IBreakpoint[] breakpoints, IMarkerDelta[] deltas) {
        scheduleRefresh(false);
    }
}
