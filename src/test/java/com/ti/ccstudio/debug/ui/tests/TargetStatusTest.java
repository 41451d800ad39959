package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.internal.target.config.FilteredTargetData;
import com.ti.ccstudio.debug.ui.internal.target.config.TargetData;
import com.ti.ccstudio.debug.ui.internal.target.config.TargetObject;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusStartup;
import com.ti.ccstudio.debug.ui.targetStatus.statusBar.CCSStatusBar;
import com.ti.ccstudio.debug.ui.targetStatus.view.TargetStatusView;
import com.ti.ccstudio.system.setup.internal.ConfigElementType;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.debug.engine.IDspMemory;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IMemoryAccess;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.junit.After;
import org.junit.Test;

/** Target status indicators in the status bar, their preference page, Properties, the Target Status view; configuration trees. */
public class TargetStatusTest {
	/** A core of each kind the target status data file lists. */
	private static final String MIXED = CCXML.replace("name=\"C28xx_CPU2\" isa=\"TMS320C28XX\" type=\"C28xx\"",
			"name=\"MSP\" isa=\"MSP430\" type=\"MSP430\"");

	@After
	public void tearDown() throws Exception {
		ui(() -> {
			IViewPart props = page().findView(IPageLayout.ID_PROP_SHEET);
			if (props != null)
				page().hideView(props);
			return null;
		});
		closeDialogs();
		terminateAll();
	}

	@Test
	public void statusBarShowsTheSelectedCoresIndicatorsAndFollowsTheTarget() throws Exception {
		IProject p = project("ts_bar");
		file(p, "target.ccxml", MIXED);
		file(p, "run.out", "entry 0x100\nbytes 0 0x100 01 00 05 00  01 01 05 00  03 00 01 00  07 00 00 00  08 00 00 00\n");
		CCSLaunch launch = debug(p);
		ThreadDMContext c28 = cores(launch)[0], msp = cores(launch)[1];
		select(launch, c28);
		waitBar("NZ POS INTM"); // Carry is left out of the status bar by the data file
		assertEquals("The last result was not zero", ui(() -> labels().get(0).getToolTipText()));
		// A register written on the core: ST0 = Z|N
		writeRegister(c28.getTask(), "ST0", 3);
		waitBar("Z NEG INTM");
		// Another kind of core has its own indicators; they are read when it is selected. Value 3 matches both
		// the EQ and the LT entry of Condition: the first one gives the text.
		writeRegister(msp.getTask(), "ST0", 3);
		select(launch, msp);
		waitBar("EQ ACTIVE");
		select(launch, c28);
		waitBar("Z NEG INTM");
		// Restart resets the status registers
		c28.getTask().getSymbolManager().requestProgramLoad(p.getFile("run.out").getLocation().toOSString(), e -> {
		});
		String restart = "org.eclipse.debug.ui.commands.Restart";
		waitFor(() -> ui(() -> PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(restart).isEnabled()), "Restart");
		execute(restart);
		waitBar("NZ POS INTM");
		// A run: 5 - 5 is zero, then CLRC 0 enables interrupts
		c28.getUser().run();
		waitBar("Z POS INT");
		// The session ends: no core, no indicators
		launch.terminate();
		waitBar("");
	}

	@Test
	public void uncheckingAnIndicatorRemovesItFromTheStatusBarAndPersists() throws Exception {
		IProject p = project("ts_pref");
		file(p, "target.ccxml", MIXED);
		CCSLaunch launch = debug(p);
		ThreadDMContext c28 = cores(launch)[0], msp = cores(launch)[1];
		select(launch, c28);
		waitBar("NZ POS INTM");
		// One Apply changes both kinds
		PreferenceDialog d = openPreferences();
		ui(() -> {
			button(d.getShell(), "Sign").setSelection(false);
			button(d.getShell(), "Carry").setSelection(true);
			button(d.getShell(), "Low Power").setSelection(false);
			return null;
		});
		applyAndClose(d);
		waitBar("NZ NC INTM");
		String prefs = new String(Files.readAllBytes(ResourcesPlugin.getWorkspace().getRoot().getLocation()
				.append(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.ti.ccstudio.debug.ui.prefs").toFile().toPath()));
		assertTrue(prefs, prefs.contains("TMS320C28XX\\#C28xx=Zero;Carry;Interrupts"));
		// A core of the other kind, not shown before, takes its kind's choice
		select(launch, msp);
		waitBar("GT");
		// The page shows the stored choice; Restore Defaults brings back the data file's, to the cores of both kinds
		PreferenceDialog again = openPreferences();
		assertFalse(ui(() -> button(again.getShell(), "Sign").getSelection()));
		press(again.getShell(), "Restore Defaults");
		applyAndClose(again);
		waitBar("GT ACTIVE");
		select(launch, c28);
		waitBar("NZ POS INTM");
	}

	@Test
	public void propertiesViewShowsTheSelectedCoresIndicatorValues() throws Exception {
		IProject p = project("ts_props");
		file(p, "target.ccxml", MIXED);
		CCSLaunch launch = debug(p);
		// Beside the Debug view, in the Target Configurations view's stack
		IViewPart configs = showView("com.ti.ccstudio.system.setup.ui.TargetConfigurationsView");
		PropertySheet view = (PropertySheet) showView(IPageLayout.ID_PROP_SHEET);
		ui(() -> {
			view.getSite().getService(EModelService.class).move(view.getSite().getService(MPart.class).getCurSharedRef(),
					configs.getSite().getService(MPart.class).getCurSharedRef().getParent());
			return showView(IPageLayout.ID_PROP_SHEET);
		});
		select(launch, cores(launch)[1]);
		waitProperties(view, "Target Status=, Condition=GT, Low Power=ACTIVE");
		select(launch, cores(launch)[0]);
		waitProperties(view, "Target Status=, Carry=NC, Interrupts=INTM, Sign=POS, Zero=NZ");
	}

	private static void waitProperties(PropertySheet view, String rows) {
		waitFor(() -> ui(() -> rows((Tree) ((PropertySheetPage) view.getCurrentPage()).getControl())).toString().equals("[" + rows + "]"),
				"the Properties view to show " + rows);
	}

	@Test
	public void targetStatusViewShowsTheConfigurationWithEachCoresIndicatorsAndFollowsThem() throws Exception {
		IProject p = project("ts_view");
		file(p, "target.ccxml", MIXED);
		// Opened before the session, it builds its tree from the session's events
		showView("com.ti.ccstudio.debug.ui.targetStatus.view");
		CCSLaunch launch = debug(p);
		// Carry is out of the status bar, not out of this view; a core holds its indicators and nothing else
		waitView("Simulator= Board1= C28xx_CPU1= Zero=NZ Sign=POS Carry=NC Interrupts=INTM MSP= Condition=GT Low Power=ACTIVE");
		writeRegister(cores(launch)[0].getTask(), "ST0", 1);
		writeRegister(cores(launch)[1].getTask(), "ST1", 0x10);
		waitView("Zero=Z Sign=POS Carry=NC Interrupts=INTM MSP= Condition=GT Low Power=LPM");
		// Opened during the session, it takes the session's cores and configuration at once
		ui(() -> {
			page().hideView(page().findView("com.ti.ccstudio.debug.ui.targetStatus.view"));
			return null;
		});
		showView("com.ti.ccstudio.debug.ui.targetStatus.view");
		waitView("Simulator= Board1= C28xx_CPU1= Zero=Z Sign=POS Carry=NC Interrupts=INTM MSP= Condition=GT Low Power=LPM");
		// Closed during the session: its tree goes first, and a reload the session sends before the view's end does nothing
		ui(() -> {
			TargetStatusView view = (TargetStatusView) page().findView("com.ti.ccstudio.debug.ui.targetStatus.view");
			find(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()).dispose();
			view.reloadData();
			page().hideView(view);
			return null;
		});
	}

	@Test
	public void targetConfigurationTreesGiveTheFilesComponentsFilteredByType() throws Exception {
		IProject p = project("ts_config");
		String path = p.getFile("target.ccxml").getLocation().toOSString();
		TargetData data = new TargetData(path);
		assertEquals("[Simulator[Board1[C28xx_CPU1, C28xx_CPU2]]]", names(data.getRoot()));
		TargetObject cpu = data.getRoot().getChildren()[0].getChildren()[0].getChildren()[1];
		assertEquals(ConfigElementType.CPU, cpu.getType());
		assertEquals("Simulator/Board1/C28xx_CPU2", cpu.getFullPath());
		// Hidden kinds are skipped; what is below them hangs from the nearest shown ancestor
		FilteredTargetData boards = new FilteredTargetData(data, EnumSet.of(ConfigElementType.BOARD, ConfigElementType.CPU));
		TargetObject board = (TargetObject) boards.getElements(path)[0];
		assertEquals("Board1[C28xx_CPU1, C28xx_CPU2]", board + names(board));
		assertSame(data.getRoot().getChildren()[0].getChildren()[0], boards.getMirror(board));
		FilteredTargetData cpus = new FilteredTargetData(data, EnumSet.of(ConfigElementType.CPU));
		assertEquals(2, cpus.getElements(path).length);
		assertEquals(2, cpus.getObjectsOfTypes(EnumSet.of(ConfigElementType.CPU)).length);
		assertEquals(0, cpus.getObjectsOfTypes(EnumSet.of(ConfigElementType.BOARD)).length);
		// The default configuration, and files that give no tree
		TargetData defaults = new TargetData();
		assertEquals(TargetConfigurationManager.INSTANCE.getDefaultConfigFile().toOSString(), defaults.getConfigPath());
		assertEquals(names(new TargetData(defaults.getConfigPath()).getRoot()), names(defaults.getRoot()));
		assertTrue(names(defaults.getRoot()).contains("["));
		file(p, "bad.ccxml", "<configurations><configuration");
		assertEquals("", names(new TargetData(p.getFile("bad.ccxml").getLocation().toOSString()).getRoot()));
		p.getFile("bad.ccxml").delete(true, null);
		assertEquals("", names(new TargetData("").getRoot()));
	}

	private static void waitView(String... parts) {
		String[] shown = { null };
		try {
			waitFor(() -> {
				shown[0] = ui(() -> String.join(" ", rows(find(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()))));
				for (String part : parts)
					if (!shown[0].contains(part))
						return false;
				return true;
			}, "the Target Status view to show " + String.join(" ", parts));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", shows " + shown[0]);
		}
	}

	/** The Target Status view's tree: the one with Name and Value columns. */
	private static Tree find(Composite c) {
		for (Control child : c.getChildren()) {
			if (child instanceof Tree && ((Tree) child).getColumnCount() == 2 && "Name".equals(((Tree) child).getColumn(0).getText()))
				return (Tree) child;
			Tree t = child instanceof Composite ? find((Composite) child) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	private static String names(TargetObject o) {
		List<String> l = new ArrayList<>();
		for (TargetObject c : o.getChildren())
			l.add(c + names(c));
		return l.isEmpty() ? "" : l.toString();
	}

	private static void writeRegister(IDspTask task, String name, long value) {
		IMemoryAccess m = task.getMemoryAccess();
		IDspMemory mem = m.createDspMemory(task.getRegister(name));
		mem.setDspValue(m.createDspValue(IDspValue.Type.USHORT, value), 0);
		m.requestMemoryWrite(mem, e -> {
		});
	}

	private static PreferenceDialog openPreferences() {
		String id = "com.ti.ccstudio.debug.ui.targetStatusBar";
		return ui(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null);
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
	}

	/** Presses Apply and Close; the jobs start once every kind's change has arrived, as on a busy machine. */
	private static void applyAndClose(PreferenceDialog d) {
		Job.getJobManager().suspend();
		try {
			press(d.getShell(), "Apply and Close");
		} finally {
			Job.getJobManager().resume();
		}
	}

	private static Button button(Composite c, String text) {
		for (Control child : c.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText()))
				return (Button) child;
			Button b = child instanceof Composite ? button((Composite) child, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** The shown labels of the status bar of the first window. */
	private static List<CLabel> labels() {
		CCSStatusBar bar = (CCSStatusBar) TargetStatusStartup
				.getStatusLineManager(PlatformUI.getWorkbench().getWorkbenchWindows()[0])
				.find("com.ti.ccstudio.debug.ui.targetStatus.statusBar");
		List<CLabel> l = new ArrayList<>();
		for (Control c : bar.getControl().getChildren())
			if (c instanceof CLabel && c.isVisible())
				l.add((CLabel) c);
		return l;
	}

	private static void waitBar(String texts) {
		String[] shown = { null };
		try {
			waitFor(() -> texts.equals(shown[0] = ui(() -> {
				List<String> l = new ArrayList<>();
				for (CLabel c : labels())
					l.add(c.getText());
				return String.join(" ", l);
			})), "the status bar to show " + texts);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", shows " + shown[0]);
		}
	}

	/** The tree's rows as "name=value", children included (expanded as a user does). */
	private static List<String> rows(Tree tree) {
		List<String> l = new ArrayList<>();
		rows(tree, tree.getItems(), l);
		return l;
	}

	private static void rows(Tree tree, TreeItem[] items, List<String> l) {
		for (TreeItem item : items) {
			l.add(item.getText(0) + "=" + item.getText(1));
			if (!item.getExpanded() && item.getItemCount() > 0) {
				Event e = new Event();
				e.item = item;
				tree.notifyListeners(SWT.Expand, e);
				item.setExpanded(true);
			}
			rows(tree, item.getItems(), l);
		}
	}
}
