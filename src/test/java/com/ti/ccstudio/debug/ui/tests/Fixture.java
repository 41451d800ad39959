package com.ti.ccstudio.debug.ui.tests;

import static org.junit.Assert.fail;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.internal.CCSVMContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** What the tests share: a project with a target configuration and a program, a debug session on it, the UI. */
public final class Fixture {
	/** Two cores of one kind on a simulator connection. */
	public static final String CCXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configurations>\n"
			+ " <configuration name=\"F28379D\">\n  <connection name=\"Simulator\" type=\"simulator\">\n"
			+ "   <board name=\"Board1\" device=\"TMS320F28379D\">\n"
			+ "    <cpu name=\"C28xx_CPU1\" isa=\"TMS320C28XX\" type=\"C28xx\"/>\n"
			+ "    <cpu name=\"C28xx_CPU2\" isa=\"TMS320C28XX\" type=\"C28xx\"/>\n"
			+ "   </board>\n  </connection>\n </configuration>\n</configurations>\n";
	/** R0 = 5, R1 = 3, R0 = R0 + R1, halt. */
	public static final String PROGRAM = "isa TMS320C28XX\nentry 0x100\n"
			+ "bytes 0 0x100 01 00 05 00  01 01 03 00  02 00 01 00  08 00 00 00\n"
			+ "symbol main 0x100 code\nsymbol counter 0x200 data\nline main.c 3 0x100\n";
	public static final String CORE1 = "Board1/C28xx_CPU1", CORE2 = "Board1/C28xx_CPU2";

	private Fixture() {
	}

	/** A new open project holding target.ccxml and app.out, set up for the cores' ISA. */
	public static IProject project(String name) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (p.exists())
			p.delete(true, true, null);
		p.create(null);
		p.open(null);
		file(p, ".settings/com.ti.ccstudio.project.prefs", "eclipse.preferences.version=1\nisa=TMS320C28XX\ndevice=TMS320F28379D\n");
		file(p, "target.ccxml", CCXML);
		file(p, "app.out", PROGRAM);
		return p;
	}

	public static IFile file(IProject p, String path, String contents) throws CoreException {
		IFile f = p.getFile(path);
		if (!f.getParent().exists())
			((org.eclipse.core.resources.IFolder) f.getParent()).create(true, true, null);
		ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		if (f.exists())
			f.setContents(in, true, false, null);
		else
			f.create(in, true, null);
		return f;
	}

	/**
	 * Starts a debug session as a user does: selects the project's target.ccxml in the Target Configurations view
	 * and runs Launch Selected Configuration. Waits until the cores are there and the first one is selected.
	 */
	public static CCSLaunch debug(IProject p) {
		IViewPart view = showView("com.ti.ccstudio.system.setup.ui.TargetConfigurationsView");
		selectConfiguration(view, p.getFile("target.ccxml"));
		execute("com.ti.ccstudio.debug.ui.commands.launchSelectedConfiguration");
		waitFor(() -> CCSLaunch.getActiveCCSLaunch() != null && CCSLaunch.getActiveCCSLaunch().getApplicationDMContext() != null
				&& CCSLaunch.getActiveCCSLaunch().getApplicationDMContext().getThreads().length == 2, "the session's cores");
		CCSLaunch launch = CCSLaunch.getActiveCCSLaunch();
		// The Debug view selects the first core once it shows; a later selection must not be overtaken by it.
		waitFor(() -> cores(launch)[0].equals(com.ti.ccstudio.debug.ui.DebugUIUtils.getActiveDebugThreadDMContext()),
				"the Debug view to select the first core");
		return launch;
	}

	/** Selects the configuration file's element in the Target Configurations view. */
	public static void selectConfiguration(IViewPart view, IFile... files) {
		waitFor(() -> ui(() -> {
			org.eclipse.jface.viewers.StructuredViewer v = (org.eclipse.jface.viewers.StructuredViewer) view.getSite()
					.getSelectionProvider();
			java.util.List<Object> elements = new java.util.ArrayList<>();
			for (org.eclipse.swt.widgets.Item item : items(v.getControl()))
				for (IFile f : files)
					if (f.equals(org.eclipse.core.runtime.Adapters.adapt(item.getData(), IFile.class)))
						elements.add(item.getData());
			v.setSelection(new StructuredSelection(elements), true);
			return elements.size() == files.length;
		}), "the configuration files in the Target Configurations view");
	}

	private static org.eclipse.swt.widgets.Item[] items(Control c) {
		return c instanceof org.eclipse.swt.widgets.Tree ? ((org.eclipse.swt.widgets.Tree) c).getItems()
				: ((org.eclipse.swt.widgets.Table) c).getItems();
	}

	/** The session's cores, in configuration order. */
	public static ThreadDMContext[] cores(CCSLaunch launch) {
		return launch.getApplicationDMContext().getThreads();
	}

	/** Selects the cores in the Debug view as a click does, so that commands work on them. */
	public static void select(CCSLaunch launch, ThreadDMContext... cores) {
		IViewPart view = showView(IDebugUIConstants.ID_DEBUG_VIEW);
		TreePath[] paths = new TreePath[cores.length];
		for (int i = 0; i < cores.length; i++)
			paths[i] = new TreePath(new Object[] { launch, new CCSVMContext(cores[i]) });
		// The view shows the elements a little later than they exist; the selection takes once they show.
		waitFor(() -> {
			ui(() -> {
				Tree tree = (Tree) ((AbstractDebugView) view).getViewer().getControl();
				TreeItem[] deselected = tree.getSelection();
				view.getSite().getSelectionProvider().setSelection(new TreeSelection(paths));
				// The click's event: it ends the view's restoring of the selection it kept over a refresh of the launch.
				// With no core to select, the event is the ctrl-click's on the core it deselects.
				for (TreeItem item : cores.length == 0 ? deselected : tree.getSelection()) {
					Event e = new Event();
					e.item = item;
					tree.notifyListeners(SWT.Selection, e);
				}
				return null;
			});
			return new HashSet<>(Arrays.asList(com.ti.ccstudio.debug.ui.DebugUIUtils.getDebugThreadDMContexts(
					com.ti.ccstudio.debug.ui.DebugUIUtils.getDebugContexts()))).equals(new HashSet<>(Arrays.asList(cores)));
		}, "the selection");
	}

	/** Ends every launch and waits for the sessions to go. */
	public static void terminateAll() throws Exception {
		for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (l.canTerminate())
				l.terminate();
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(l);
		}
		waitFor(() -> CCSLaunch.getActiveCCSLaunch() == null, "the sessions to end");
	}

	public static IViewPart showView(String id) {
		return ui(() -> page().showView(id));
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** Runs the command as the workbench does from a menu. */
	public static Object execute(String commandId) {
		return ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getService(IHandlerService.class)
				.executeCommand(commandId, null));
	}

	/** Runs on the UI thread and gives its result; an exception fails the test. */
	public static <T> T ui(Callable<T> c) {
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = c.call();
			} catch (Throwable t) {
				error[0] = t;
			}
		});
		if (error[0] != null)
			throw new AssertionError(error[0]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Waits up to 20 s for the condition, checked on this (non-UI) thread. */
	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a shell with this title to open and gives it. */
	public static Shell shell(String title) {
		Shell[] found = new Shell[1];
		waitFor(() -> ui(() -> {
			for (Shell s : Display.getDefault().getShells())
				if (s.isVisible() && title.equals(s.getText()))
					found[0] = s;
			return found[0] != null;
		}), "a shell titled " + title);
		return found[0];
	}

	/** The visible shells but the workbench window's: the open dialogs. */
	public static java.util.List<Shell> dialogs() {
		return ui(() -> {
			java.util.List<Shell> d = new java.util.ArrayList<>();
			for (Shell s : Display.getDefault().getShells())
				if (!s.isDisposed() && s.isVisible() && s != page().getWorkbenchWindow().getShell())
					d.add(s);
			return d;
		});
	}

	public static void closeDialogs() {
		for (Shell s : dialogs())
			ui(() -> {
				if (!s.isDisposed())
					s.close();
				return null;
			});
	}

	/** The controls of that type under the composite, in tree order. */
	public static <T> java.util.List<T> widgets(Composite parent, Class<T> type) {
		java.util.List<T> found = new java.util.ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(widgets((Composite) c, type));
		}
		return found;
	}

	/** Presses the shell's button with this label (without the mnemonic). */
	public static void press(Shell shell, String label) {
		ui(() -> {
			for (Button b : widgets(shell, Button.class))
				if (label.equals(b.getText().replace("&", ""))) {
					b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
					return null;
				}
			throw new AssertionError("no button " + label);
		});
	}
}
