/*
 * Stand-in for the IDE's Target Configurations view: lists the workspace's *.ccxml files as
 * ITargetConfigurationFile elements. Its context menu (id = the view id) takes contributions, and
 * "Test Connection" runs the debugger's connection test (an IProjectUIDelegate contributed to the
 * extension point IProjectUIDelegate.EXTENSION_POINT) for the file's first target and connection.
 */
package com.ti.ccstudio.system.setup.ui;

import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.ui.internal.IProjectUIDelegate;
import com.ti.ccstudio.project.ui.internal.IProjectUIDelegate.IConnectionDiagnosticDelegate;
import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.ISystemSetupComponent;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.ccstudio.system.setup.internal.ConfigElementType;
import com.ti.ccstudio.system.setup.internal.ITargetConfigurationFile;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class TargetConfigurationsView extends ViewPart {
    public static final String ID = "com.ti.ccstudio.system.setup.ui.TargetConfigurationsView"; //$NON-NLS-1$
    private static final String TITLE = "Test Connection"; //$NON-NLS-1$

    /** A listed file; adapts to its IFile/IResource. */
    record ConfigFile(IFile file) implements ITargetConfigurationFile, IAdaptable {
        public IFile getFile() {
            return file;
        }

        public <T> T getAdapter(Class<T> adapter) {
            return adapter.isInstance(file) ? adapter.cast(file) : null;
        }
    }

    private Composite parent;
    private TableViewer viewer;
    private final IResourceChangeListener resourceListener = this::resourceChanged;

    @Override
    public void createPartControl(Composite parent) {
        this.parent = parent;
        viewer = new TableViewer(parent, SWT.MULTI | SWT.V_SCROLL);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ConfigFile)element).file().getFullPath().makeRelative().toString();
            }

            @Override
            public Image getImage(Object element) {
                return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
            }
        });
        refresh();
        getSite().setSelectionProvider(viewer);

        Action testConnection = new Action(TITLE) {
            @Override
            public void run() {
                testConnection(((ConfigFile)viewer.getStructuredSelection().getFirstElement()).file());
            }
        };
        testConnection.setEnabled(false);
        viewer.addSelectionChangedListener(e -> testConnection.setEnabled(((IStructuredSelection)e.getSelection()).size() == 1));
        MenuManager menu = new MenuManager();
        menu.add(testConnection);
        menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
        getSite().registerContextMenu(ID, menu, viewer);

        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener, IResourceChangeEvent.POST_CHANGE);
    }

    private void refresh() {
        List<ConfigFile> files = TargetConfigurationManager.INSTANCE.getConfigurationFiles().stream()
                .map(ConfigFile::new).collect(Collectors.toList());
        viewer.setInput(files);
    }

    /** Refreshes the list when a *.ccxml file or a project is added, removed or opened/closed. */
    private void resourceChanged(IResourceChangeEvent event) {
        boolean[] changed = { false };
        try {
            event.getDelta().accept(d -> {
                IResource r = d.getResource();
                if ((r.getType() == IResource.PROJECT && d.getKind() != IResourceDelta.CHANGED) || (d.getFlags() & IResourceDelta.OPEN) != 0
                        || r.getType() == IResource.FILE && TargetConfigurationManager.EXTENSION.equalsIgnoreCase(r.getFileExtension()))
                    changed[0] = true;
                return !changed[0];
            });
        } catch (CoreException e) {
            changed[0] = true;
        }
        if (changed[0])
            viewer.getControl().getDisplay().asyncExec(() -> {
                if (!viewer.getControl().isDisposed())
                    refresh();
            });
    }

    private void testConnection(IFile file) {
        String path = file.getLocation().toOSString();
        ISystemSetupComponent connection, board;
        try {
            connection = first(SystemSetupWriter.getInstance().getSystemSetupRootComponent(path), ConfigElementType.CONNECTION);
            board = first(connection, ConfigElementType.BOARD);
        } catch (HardwareDbException e) {
            MessageDialog.openError(parent.getShell(), TITLE, e.getMessage());
            return;
        }
        if (board == null) {
            MessageDialog.openError(parent.getShell(), TITLE, file.getName() + " has no connection with a board."); //$NON-NLS-1$
            return;
        }
        IProjectUIDelegate delegate = findDelegate();
        if (delegate == null) {
            MessageDialog.openError(parent.getShell(), TITLE, "No debugger offers a connection test."); //$NON-NLS-1$
            return;
        }
        Target target = new Target(new SetupItem(path, board));
        SetupItem connectionItem = new SetupItem(path, connection);
        IConnectionDiagnosticDelegate diagnostic = delegate.createConnectionDiagnosticDelegate(parent);
        if (diagnostic.canVerifyConnection(target, connectionItem) || diagnostic.canIdentifyConnection(target, connectionItem))
            diagnostic.start(target, connectionItem);
        else
            MessageDialog.openInformation(parent.getShell(), TITLE, "The connection " + connection.getName() //$NON-NLS-1$
                    + " of board " + board.getName() + " can't be tested: it needs a \"Diagnostic Command\" property," //$NON-NLS-1$ //$NON-NLS-2$
                    + " or an MSP430 device, and the board must name its device."); //$NON-NLS-1$
    }

    /** The first child of that type; null if none (or if parent is null). */
    private static ISystemSetupComponent first(ISystemSetupComponent parent, ConfigElementType type) {
        if (parent != null)
            for (ISystemSetupComponent c : parent.getChildren())
                if (c.getType() == type)
                    return c;
        return null;
    }

    private static IProjectUIDelegate findDelegate() {
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(IProjectUIDelegate.EXTENSION_POINT)) {
            try {
                return (IProjectUIDelegate)e.createExecutableExtension("class"); //$NON-NLS-1$
            } catch (CoreException ex) {
                Platform.getLog(TargetConfigurationsView.class).log(ex.getStatus());
            }
        }
        return null;
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
        super.dispose();
    }
}
