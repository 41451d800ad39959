/*
 * Answers four properties that decide whether CCS breakpoints can be toggled from a C editor, an
 * assembly editor, a single selected C declaration or the disassembly view. An editor is judged by
 * the project of its translation unit. If the editor has no translation unit, it is judged by
 * whether the CCS source lookup director of any launch configuration contains the editor's file. A
 * project qualifies when it is a CCS project, has the CCS breakpoint nature, uses the Coff error
 * parser, or already names the CCS marker as its toggle breakpoint factory. Constructing the
 * tester also sets a system property and registers a workspace listener. When a qualifying project
 * is added, that listener schedules a job that stores the CCS marker as the project's toggle
 * breakpoint factory.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.actions;

import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpointNature;
import com.ti.ccstudio.debug.internal.ui.breakpoint.utils.EditorUtils;
import com.ti.ccstudio.debug.sourcelookup.CCSSourceLookupDirector;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import java.util.List;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IDeclaration;
import org.eclipse.cdt.core.model.IFunctionDeclaration;
import org.eclipse.cdt.core.model.IMethodDeclaration;
import org.eclipse.cdt.core.model.IVariableDeclaration;
import org.eclipse.cdt.core.model.IWorkingCopy;
import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDebugConstants;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.DisassemblyView;
import org.eclipse.cdt.internal.ui.editor.CEditor;
import org.eclipse.cdt.internal.ui.editor.asm.AsmTextEditor;
import org.eclipse.cdt.make.core.IMakeBuilderInfo;
import org.eclipse.cdt.make.core.MakeBuilder;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugModelProvider;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.sourcelookup.IPersistableSourceLocator2;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * Property Tester to decide if an editor or declaration can toggle the CCS
 *         breakpoint
 */
@SuppressWarnings("restriction")
public class ToggleCCSBreakpointTester extends PropertyTester {
    /**
     * A project passes if isCCSBreakpointModel holds or its stored toggle breakpoint factory is
     * already the CCS marker id, so projects updated by the constructor's job also pass.
     */
    private boolean canToggleCCSBreakpoint(IProject project) {
        if (isCCSBreakpointModel(project)
                || "com.ti.ccstudio.debug.CCSBreakpointMarker".equals(CDebugUtils
                        .getToggleBreakpointFactory(project))) {
            return true;
        }
        return false;
    }

    /**
     * This method should check if a CCS breakpoint should be used for debugging
     * the project
     * 
     * Conditions for returning true:
     * <ul>
     * <li>Checks if it is a CCS project
     * <li>Checks if the CCS breakpoint nature is present
     * <li>Checks if the <code>CoffErrorParser</code> is in the list of error
     * parsers
     * </ul>
     * 
     * @param proj
     *            - IProject
     * @return boolean
     */
    private boolean isCCSBreakpointModel(IProject proj) {
        // The three tests run in turn and the first one that holds returns true, so any one of
        // them is enough.
        if (ProjectCoreUtils.isCCSProject(proj)) {
            return true;
        }
        if (CCSBreakpointNature.hasCCSBreakpointNature(proj)) {
            return true;
        }
        try {
            // Reads the settings of the make builder. Error parser ids are matched by substring,
            // so any id that contains the Coff parser id also counts.
            IMakeBuilderInfo makeBuildInfo = MakeCorePlugin.createBuildInfo(
                    proj, MakeBuilder.BUILDER_ID);

            if (makeBuildInfo != null) {
                String[] errorParsers = makeBuildInfo.getErrorParsers();
                if (errorParsers != null) {
                    for (String s : errorParsers) {
                        if (s.contains("com.ti.ccstudio.errorparser.CoffErrorParser")) {
                            return true;
                        }
                    }
                }
            }
        } catch (CoreException e) {
        }
        // Also reached when reading the build info throws, because the CoreException is swallowed
        // and the project answers false.
        return false;
    }

    /**
     * Constructs the ToggleCCSBreakpointTester
     */
    public ToggleCCSBreakpointTester() {

        // Override default Breakpoint Provider settings with true value
        System.setProperty(
                ICDebugConstants.PREF_TOGGLE_BREAKPOINT_MODEL_IDENTIFIER,
                Boolean.toString(true));

        // Monitor resource changes events to automatically change toggle
        // breakpoint
        // factory preference
        ResourcesPlugin.getWorkspace().addResourceChangeListener(
                new IResourceChangeListener() {
                    public void resourceChanged(IResourceChangeEvent event) {
                        // Only POST_CHANGE events are handled, after the change is complete;
                        // pre-close, pre-delete and build events are ignored.
                        if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
                            return;
                        }
                        try {
                            // Returning true from the visitor descends into children and false
                            // stops there. The root and non-project resources descend, so
                            // project-level deltas are reached.
                            event.getDelta().accept(new IResourceDeltaVisitor() {
                                public boolean visit(IResourceDelta delta)
                                        throws CoreException {

                                    IResource rsc = delta.getResource();
                                    if (!(rsc instanceof IProject)) {
                                        return true;
                                    }
                                    // Projects that are not newly added return true, so their
                                    // children are visited too, though none of those can be a
                                    // project.
                                    if (delta.getKind() != IResourceDelta.ADDED) {
                                        return true;
                                    }

                                    final IProject project = (IProject) rsc;

                                    // An added project that does not qualify stops the walk below
                                    // it.
                                    if (!isCCSBreakpointModel(project)) {
                                        return false;
                                    }

                                    // Workspace job to update toggle
                                    // breakpoint factory preference
                                    WorkspaceJob setCcsBreakpointModelJob = new WorkspaceJob(
                                            "Set CCS Breakpoint Model to Project") {
                                        {
                                            // Using the project as the scheduling rule keeps other
                                            // jobs that hold the project from running at the same
                                            // time. System jobs are hidden from the progress UI.
                                            setRule(project);
                                            setSystem(true);
                                        }

                                        public IStatus runInWorkspace(
                                                IProgressMonitor monitor)
                                                throws CoreException {
                                            // The project can be deleted between scheduling and
                                            // running, so settings are written only if it still
                                            // exists.
                                            if (project.exists()) {
                                                CDebugUtils
                                                    .setToggleBreakpointFactory(
                                                        project,
                                                        "com.ti.ccstudio.debug.CCSBreakpointMarker");
                                            }
                                            return Status.OK_STATUS;
                                        }
                                    };

                                    setCcsBreakpointModelJob.schedule();

                                    return false;
                                }
                            });
                        } catch (CoreException e) {
                            // A failure inside the visitor ends the walk, and the rest of the
                            // delta is not visited.
                            CCSDebugUIPlugin.log(e);
                        }
                    }
                });
    }

    /**
     * Only CEditor and AsmTextEditor supply a C element input. Any other TextEditor goes directly
     * to the launch configuration search.
     */
    private boolean isEditorSupportsCCSBreakpoint(TextEditor editor) {
        IWorkingCopy tu = null;

        try {
            if (editor instanceof CEditor) {
                tu = ( (CEditor) editor).getInputCElement();
            } else if (editor instanceof AsmTextEditor) {
                tu = ( (AsmTextEditor) editor)
                        .getInputCElement();
            }
        } catch (Exception e) {
            // A failure while getting the input is logged and treated as having no input, so the
            // launch configuration search is used instead.
            CCSDebugUIPlugin.log(e);
        }

        if (tu == null) {
            // Go through all source lookup directors to see if it supports this
            // editor.
            ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
            try {
                // Every launch configuration gets a new locator initialised on each test, so the
                // cost grows with the number of configurations.
                ILaunchConfiguration[] cfgs = lm.getLaunchConfigurations();
                // Any CCS director that contains the editor's file answers true. Configurations
                // whose locator is not a CCS director, is null or cannot be created are skipped.
                for (ILaunchConfiguration c : cfgs) {
                    ISourceLocator l;
                    try {
                        l = getLocator(c);
                    } catch (CoreException e) {
                        CCSDebugUIPlugin.log(e);
                        continue;
                    }
                    if (l instanceof CCSSourceLookupDirector) {
                        CCSSourceLookupDirector dir = (CCSSourceLookupDirector) l;
                        String file = EditorUtils.getEditorFilePath(editor
                                .getEditorInput());
                        // An input with no resolvable file path never matches a director.
                        if (file != null && dir.contains(file)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure while reading launch configurations or locators answers false
                // rather than guessing.
                return false;
            }
        } else {
            IResource rsc = tu.getResource();
            // An input backed by an existing resource is judged by its C project. If there is no C
            // project, the answer is true.
            if (rsc != null && rsc.exists()) {
                ICProject cproject = tu.getCProject();
                if (cproject == null) {
                    return true;
                }
                if (canToggleCCSBreakpoint(cproject.getProject())) {
                    return true;
                }
            } else {
                // Files without an existing workspace resource.
                return true;
            }
        }
        // Reached when the project does not pass canToggleCCSBreakpoint or when no director
        // contains the file.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
     * java.lang.String, java.lang.Object[], java.lang.Object)
     */
    public boolean test(Object receiver, String property, Object[] args,
            Object expectedValue) {

        // Each property is tied to one receiver type, and a property with the wrong receiver falls
        // through to false. Neither args nor expectedValue is read, so the plain boolean is
        // returned.
        if ("isCEditorSupportsCCSBreakpoint".equals(property)
                && receiver instanceof CEditor) {

            CEditor editor = (CEditor) receiver;
            if (isEditorSupportsCCSBreakpoint(editor)) {
                return true;
            }
        } else if ("isAsmEditorSupportsCCSBreakpoint".equals(property)
                && receiver instanceof AsmTextEditor) {
            AsmTextEditor editor = (AsmTextEditor) receiver;
            if (isEditorSupportsCCSBreakpoint(editor)) {
                return true;
            }
        } else if ("isCDeclarationSupportsCCSBreakpoint".equals(property)
                && receiver instanceof List< ? > ) {

            List< ? > list = (List< ? >) receiver;
            // Only a selection of exactly one element is considered; empty or multiple selections
            // answer false.
            if (list.size() == 1) {
                Object selected = list.get(0);
                // Only variable, function and method declarations qualify; other declaration kinds
                // answer false.
                if (selected instanceof IDeclaration
                        && (  (selected instanceof IVariableDeclaration)
                                || (selected instanceof IFunctionDeclaration) || (selected instanceof IMethodDeclaration))) {
                    IDeclaration element = (IDeclaration) selected;
                    ICProject cproject = element.getCProject();
                    // As with editors, a declaration with no C project answers true.
                    if (cproject == null) {
                        return true;
                    }
                    if (canToggleCCSBreakpoint(cproject.getProject())) {
                        return true;
                    }
                }
            }
        } else if ("isDisassemblySupportsCCSBreakpoint".equals(property)
                && receiver instanceof DisassemblyView) {

            DisassemblyView disassembly = (DisassemblyView) receiver;
            // Gets the active debug context for the view's own site. With no debug context, CCS
            // breakpoints are not offered.
            IAdaptable debugContext = DebugUITools.getPartDebugContext(disassembly.getSite());

            if (debugContext == null) {
                return false;
            }

            // A model provider may list several model ids, and a match with either the CCS debug
            // model id or the CCS marker id is enough.
            IDebugModelProvider provider = debugContext.getAdapter(IDebugModelProvider.class);
            if (provider != null) {
                for (String id : provider.getModelIdentifiers()) {
                    if ("com.ti.ccstudio.debug.debugModel".equals(id) ||
                        "com.ti.ccstudio.debug.CCSBreakpointMarker".equals(id)) {
                        return true;
                    }
                }
            } else if (debugContext instanceof IDebugElement) {
                IDebugElement debugElement = (IDebugElement) debugContext;
                if (CDIDebugModel.getPluginIdentifier().equals(debugElement.getModelIdentifier())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a new locator the same way a launch would. The id comes from the configuration, or
     * from its type if the configuration has none. Returns null when neither names a locator, and
     * the instanceof test in the caller treats null as not a CCS director.
     */
    private static ISourceLocator getLocator(ILaunchConfiguration config)
            throws CoreException {

        // Without an ATTR_SOURCE_LOCATOR_ID attribute, fall back to the
        // source locator of the launch configuration type.
        String id = config.getAttribute(
                ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, (String) null);
        if (id == null) {
            id = config.getType().getSourceLocatorId();
        }
        if (id != null) {
            IPersistableSourceLocator locator = DebugPlugin.getDefault()
                    .getLaunchManager().newSourceLocator(id);
            String memento = config.getAttribute(
                    ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO,
                    (String) null);
            // With no saved memento, the locator starts from the configuration's defaults.
            // Locators that implement IPersistableSourceLocator2 are also given the configuration
            // when restored from a memento.
            if (memento == null) {
                locator.initializeDefaults(config);
            } else if (locator instanceof IPersistableSourceLocator2) {
                ( (IPersistableSourceLocator2) locator).initializeFromMemento(
                        memento, config);
            } else {
                locator.initializeFromMemento(memento);
            }
            return locator;
        }

        return null;
    }
}
