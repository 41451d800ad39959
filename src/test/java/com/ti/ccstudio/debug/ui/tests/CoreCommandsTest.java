package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.DebugUIUtils;
import com.ti.ccstudio.debug.ui.internal.CCSVMContext;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusStartup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/** Profile clock commands and the clock in the status line; Sync Group Selected Cores; Window > Open Other... */
public class CoreCommandsTest {
	private static final String CMD = "com.ti.ccstudio.debug.ui.commands.", SYNC = CMD + "syncGroupSelectedCores",
			PREF = "PREF_PORMPT_FOR_SYNC_GROUP", TITLE = "Synchronous Group";
	private final IPreferenceStore prefs = CCSDebugUIPlugin.getDefault().getPreferenceStore();

	@After
	public void tearDown() throws Exception {
		closeDialogs();
		prefs.setToDefault(PREF);
		terminateAll();
	}

	@Test
	public void clockCommandsShowTheSelectedCoresCycleCountAndSwapTheirEnablement() throws Exception {
		IProject p = project("clock_commands");
		CCSLaunch launch = debug(p);
		ThreadDMContext core = cores(launch)[0];
		core.getTask().getSymbolManager().requestProgramLoad(p.getFile("app.out").getLocation().toOSString(), e -> { });
		waitFor(() -> core.getUser().canRestart(), "the program load");
		select(launch, core);
		waitEnabled("enable view");
		clock("view");
		waitClock("Clock: 0 (disabled)");
		waitEnabled("enable hide");
		clock("enable");
		waitClock("Clock: 0");
		waitEnabled("disable hide");
		assertTrue(core.getUser().isProfileClockEnabled());
		// Four instructions of one cycle each, HALT included
		core.getUser().run();
		waitClock("Clock: 4");
		clock("hide");
		waitClock(null);
		waitEnabled("disable view");
		clock("disable");
		waitEnabled("enable view");
		assertFalse(core.getUser().isProfileClockEnabled());
	}

	@Test
	public void clockFollowsTheSelectionAndGoesWithTheLaunch() throws Exception {
		CCSLaunch launch = debug(project("clock_selection"));
		ThreadDMContext[] c = cores(launch);
		select(launch, c[0]);
		clock("view");
		waitClock("Clock: 0 (disabled)");
		// The other core's clock is neither shown nor enabled
		select(launch, c[1]);
		waitClock(null);
		waitEnabled("enable view");
		// A selection counts as shown or enabled when one of its cores is; the commands work on all of them
		select(launch, c);
		waitEnabled("enable hide");
		clock("enable");
		waitEnabled("disable hide");
		assertTrue(c[1].getUser().isProfileClockEnabled());
		select(launch, c[0]);
		waitClock("Clock: 0");
		launch.terminate();
		waitClock(null);
	}

	@Test
	public void syncGroupAsksThenShowsTheSelectedCoresInANewSyncGroup() throws Exception {
		assertTrue(prefs.getBoolean(PREF));
		CCSLaunch launch = debug(project("sync_group"));
		ThreadDMContext[] c = cores(launch);
		select(launch, c);
		async(() -> execute(SYNC));
		press(shell(TITLE), "Cancel");
		async(() -> execute(SYNC));
		Shell s = shell(TITLE);
		ui(() -> {
			Button toggle = find(s, Button.class);
			toggle.setSelection(true);
			toggle.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		press(s, "Proceed");
		waitFor(() -> debugViewTexts().contains("Group 1 (Synchronous)"), "the group in the Debug view");
		ContainerXDMContext[] groups = launch.getApplicationDMContext().getGroups();
		assertEquals(1, groups.length);
		assertEquals(List.of(c), List.of(groups[0].getVisibleThreads()));
		assertTrue(groups[0].isSyncMode());
		// Not asked again, in a later launch either
		launch.terminate();
		CCSLaunch next = debug(project("sync_group"));
		select(next, cores(next));
		async(() -> execute(SYNC));
		// Asked, the command would wait for the answer
		waitFor(() -> next.getApplicationDMContext().getGroups().length == 1, "the group");
	}

	@Test
	public void newGroupsHaveNamesOfTheirOwnAndAreAutoloadWhenTheyTakeAWholeAutoloadGroup() throws Exception {
		prefs.setValue(PREF, false);
		CCSLaunch launch = debug(project("sync_rules"));
		ThreadDMContext[] c = cores(launch);
		select(launch, c);
		ContainerXDMContext first = group(launch, 1);
		first.setAutoload(true);
		// All cores of an autoload group: the new group is autoload too
		selectInGroup(launch, first, c);
		ContainerXDMContext second = group(launch, 2);
		assertTrue(second.isAutoload());
		assertEquals(2, second.getVisibleThreads().length);
		// Part of it: not autoload
		selectInGroup(launch, second, c[1]);
		ContainerXDMContext third = group(launch, 3);
		assertFalse(third.isAutoload());
		assertEquals(List.of(c[1]), List.of(third.getVisibleThreads()));
		HashSet<String> names = new HashSet<>();
		for (ContainerXDMContext g : launch.getApplicationDMContext().getGroups())
			assertTrue(names.add(g.getName()));
	}

	@Test
	public void openOtherOpensTheViewChosenInTheShowViewDialog() {
		MenuItem item = ui(() -> {
			IViewPart open = page().findView(IPageLayout.ID_PROBLEM_VIEW);
			if (open != null)
				page().hideView(open);
			Menu window = item(page().getWorkbenchWindow().getShell().getMenuBar(), "Window").getMenu();
			window.notifyListeners(SWT.Show, new Event());
			return item(window, "Open Other...");
		});
		async(() -> item.notifyListeners(SWT.Selection, new Event()));
		Shell d = shell("Show View");
		// The user opens the categories and picks the view
		waitFor(() -> ui(() -> {
			TreeItem problems = find(find(d, Tree.class).getItems(), "Problems");
			if (problems != null)
				click(problems);
			return problems != null && d.getDefaultButton().isEnabled();
		}), "the view to be chosen");
		press(d, "Open");
		waitFor(() -> ui(() -> page().findView(IPageLayout.ID_PROBLEM_VIEW) != null), "the Problems view");
	}

	private static void clock(String command) {
		execute(CMD + command + "ProfileClock");
	}

	/** Waits until exactly these clock commands can run, as the Debug view's menu shows them. */
	private static void waitEnabled(String names) {
		waitFor(() -> names.equals(ui(() -> {
			IWorkbenchWindow w = page().getWorkbenchWindow();
			List<String> l = new ArrayList<>();
			for (String name : new String[] { "enable", "disable", "view", "hide" }) {
				Command c = w.getService(ICommandService.class).getCommand(CMD + name + "ProfileClock");
				c.setEnabled(w.getService(IHandlerService.class).getCurrentState());
				if (c.isEnabled())
					l.add(name);
			}
			return String.join(" ", l);
		})), names);
	}

	/** Waits for the status line's clock to show this text, or to be gone (null). */
	private static void waitClock(String text) {
		waitFor(() -> Objects.equals(text, ui(() -> {
			IContributionItem i = TargetStatusStartup.getStatusLineManager(page().getWorkbenchWindow())
					.find("com.ti.ccstudio.debug.ui.profileClock");
			return i == null ? null : ((StatusLineContributionItem) i).getText();
		})), "the clock " + text);
	}

	/** Runs Sync Group Selected Cores; gives the launch's count-th group once the view shows it. */
	private static ContainerXDMContext group(CCSLaunch launch, int count) {
		execute(SYNC);
		waitFor(() -> launch.getApplicationDMContext().getGroups().length == count, "the new group");
		ContainerXDMContext g = launch.getApplicationDMContext().getGroups()[count - 1];
		waitFor(() -> debugViewTexts().contains(g.getName() + " (Synchronous)"), "the group in the Debug view");
		return g;
	}

	/** Selects cores of a group in the Debug view, as the user does: opens the group and clicks its cores. */
	private static void selectInGroup(CCSLaunch launch, ContainerXDMContext group, ThreadDMContext... cores) {
		IViewPart view = showView(IDebugUIConstants.ID_DEBUG_VIEW);
		int[] tries = { 0 };
		waitFor(() -> ui(() -> {
			Tree tree = (Tree) viewer(view).getControl();
			List<TreeItem> items = new ArrayList<>();
			for (TreeItem g : tree.getItems()[0].getItems())
				if (g.getText().startsWith(group.getName() + " ")) {
					if (!g.getExpanded())
						((TreeViewer) viewer(view)).expandToLevel(new TreePath(new Object[] { launch, new CCSVMContext(group) }), 1);
					for (TreeItem i : g.getItems())
						for (ThreadDMContext core : cores)
							if (i.getText().startsWith(core.getDisplayName() + " "))
								items.add(i);
				}
			// A change of the launch while the group opens can leave the view short of its cores until the next one
			if (items.size() != cores.length) {
				if (++tries[0] % 20 == 0)
					launch.refresh();
			} else {
				tree.setSelection(items.toArray(new TreeItem[0]));
				click(items.get(0));
			}
			return Set.of(cores).equals(Set.of(DebugUIUtils.getDebugThreadDMContexts(DebugUIUtils.getDebugContexts())));
		}), "the selection");
	}

	private static StructuredViewer viewer(IViewPart debugView) {
		return (StructuredViewer) ((AbstractDebugView) debugView).getViewer();
	}

	/** The texts of the Debug view's rows. */
	private static List<String> debugViewTexts() {
		return ui(() -> {
			List<String> l = new ArrayList<>();
			texts(((Tree) viewer(showView(IDebugUIConstants.ID_DEBUG_VIEW)).getControl()).getItems(), l);
			return l;
		});
	}

	private static void texts(TreeItem[] items, List<String> l) {
		for (TreeItem i : items) {
			l.add(i.getText());
			texts(i.getItems(), l);
		}
	}

	/** Clicks the item (selected before, for several). */
	private static void click(TreeItem item) {
		if (item.getParent().getSelectionCount() < 2)
			item.getParent().setSelection(item);
		Event e = new Event();
		e.item = item;
		item.getParent().notifyListeners(SWT.Selection, e);
	}

	private static void async(Runnable r) {
		Display.getDefault().asyncExec(r);
	}

	private static MenuItem item(Menu menu, String text) {
		for (MenuItem i : menu.getItems())
			if (text.equals(i.getText().replace("&", "")))
				return i;
		throw new AssertionError("no menu item " + text);
	}

	/** The first control of this kind; for buttons, the first check box. */
	private static <T extends Control> T find(Composite c, Class<T> type) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child) && (type != Button.class || (child.getStyle() & SWT.CHECK) != 0))
				return type.cast(child);
			T t = child instanceof Composite ? find((Composite) child, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** The item with this text, opening the categories on the way. */
	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			if (!i.getExpanded() && i.getItemCount() > 0) {
				Event e = new Event();
				e.item = i;
				i.getParent().notifyListeners(SWT.Expand, e);
				i.setExpanded(true);
			}
			TreeItem found = text.equals(i.getText()) ? i : find(i.getItems(), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
