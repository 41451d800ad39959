/*
 * Acts as both the toggle-breakpoint factory and its single target: the factory offers only ID and
 * hands back this same object. toggleLineBreakpoints turns the selection into a location key: a
 * hex address from the Disassembly view, or "path:line" from a text editor. It also takes the
 * display name of the thread in the part's debug context. toggle then removes every breakpoint of
 * the model that has that location and attached thread, or adds one new breakpoint when none
 * matched. Method breakpoints and watchpoints are never offered.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.actions;

import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.breakpoint.Messages;
import com.ti.ccstudio.debug.internal.breakpoint.utils.CCSBreakpointUtils;
import com.ti.ccstudio.debug.internal.ui.breakpoint.utils.EditorUtils;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.DebugUIUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblySelection;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetFactory;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The toggle-breakpoint factory named {@link #ID}: toggles the debugger's breakpoints at a source
 * line of an editor or at an address of the Disassembly view, on the core of the current debug
 * context.
 */
public class ToggleCCSBreakpointTarget implements IToggleBreakpointsTargetFactory, IToggleBreakpointsTarget {
    /**
     * The toggle target id reuses the breakpoint marker type, so the factory and the breakpoints
     * share one identifier.
     */
    public static final String ID = CCSBreakpoint.MARKER_TYPE;

    public Set<String> getToggleTargets(IWorkbenchPart part, ISelection selection) {
        return Collections.singleton(ID);
    }

    public String getDefaultToggleTarget(IWorkbenchPart part, ISelection selection) {
        return ID;
    }

    public IToggleBreakpointsTarget createToggleTarget(String targetID) {
        // The same instance serves any requested id; it holds no state between toggles.
        return this;
    }

    public String getToggleTargetName(String targetID) {
        return "Debugger Breakpoints"; //$NON-NLS-1$
    }

    public String getToggleTargetDescription(String targetID) {
        return "Breakpoints set on the cores of the debugger"; //$NON-NLS-1$
    }

    public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
        // The thread's display name, or null when the part's debug context has no thread, is what
        // a breakpoint gets attached to; toggle compares it with Objects.equals, so a null thread
        // matches only breakpoints whose attached thread is also null.
        ThreadDMContext threadDmc = DebugUIUtils.getDebugThreadDMContext(DebugUITools.getPartDebugContext(part.getSite()));
        String thread = threadDmc != null ? threadDmc.getDisplayName() : null;
        if (selection instanceof IDisassemblySelection) {
            IAddress address = ((IDisassemblySelection) selection).getStartAddress();
            if (address != null) {
                String location = address.toHexAddressString();
                // For an address, the hex string is both the location key and the marker message;
                // the marker goes on the workspace root, with no file and line -1.
                toggle(ResourcesPlugin.getWorkspace().getRoot(), location, location, null, -1, thread);
            }
        } else if (part instanceof ITextEditor && selection instanceof ITextSelection) {
            IEditorInput input = ((ITextEditor) part).getEditorInput();
            String path = EditorUtils.getEditorFilePath(input);
            if (path != null) {
                int line = ((ITextSelection) selection).getStartLine() + 1;
                IResource resource = input.getAdapter(IFile.class);
                // When the input does not adapt to IFile, the marker is put on the workspace root
                // instead of the file.
                toggle(resource != null ? resource : ResourcesPlugin.getWorkspace().getRoot(), path + ":" + line, //$NON-NLS-1$
                        NLS.bind(Messages.Breakpoint__LineLabel, new Path(path).lastSegment(), line), path, line, thread);
            }
        }
    }

    /**
     * Removes the breakpoints at the location attached to the core; creates one there when there
     * were none.
     */
    private static void toggle(IResource resource, String location, String message, String file, int line,
            String thread) throws CoreException {
        IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
        boolean removed = false;
        // Every match is removed, so duplicates at one location all go in a single toggle; a
        // breakpoint at the same location attached to another thread is kept.
        for (IBreakpoint bp : manager.getBreakpoints(CCSBreakpoint.MODEL_ID)) {
            if (bp instanceof CCSBreakpoint
                    && location.equals(bp.getMarker().getAttribute(CCSBreakpoint.ATTR_LOCATION, null))
                    && Objects.equals(thread, CCSBreakpointUtils.getAttachedThread((CCSBreakpoint) bp))) {
                // The true argument also deletes the breakpoint's marker.
                manager.removeBreakpoint(bp, true);
                removed = true;
            }
        }
        // Adding only when nothing was removed is what makes the action a toggle rather than an
        // add.
        if (removed) {
            return;
        }
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(CCSBreakpoint.ATTR_LOCATION, location);
        attributes.put(IMarker.MESSAGE, message);
        // Only editor breakpoints carry a file path and line number; address breakpoints have just
        // the location and message.
        if (file != null) {
            attributes.put(CCSBreakpoint.ATTR_DS_FILE_PATH, file);
            attributes.put(IMarker.LINE_NUMBER, line);
        }
        CCSBreakpoint bp = new CCSBreakpoint(resource, attributes);
        if (thread != null) {
            CCSBreakpointUtils.attachThread(bp, thread);
        }
        manager.addBreakpoint(bp);
    }

    public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
        // Must accept exactly the two selection shapes that toggleLineBreakpoints handles, or the
        // action would be enabled and then do nothing.
        return selection instanceof IDisassemblySelection
                || (part instanceof ITextEditor && selection instanceof ITextSelection);
    }

    public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
    }

    public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
        return false;
    }

    public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
    }

    public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
        return false;
    }
}
