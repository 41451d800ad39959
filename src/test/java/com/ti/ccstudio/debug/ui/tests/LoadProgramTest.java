/*
 * Tests the load commands on a debug session of project load7. Each test opens a command's dialog,
 * enters a path and any offsets, and presses OK. It then waits until the command's handler is
 * enabled again and checks memory and symbol values on the first core. The Load drop-down is
 * filled into a fresh menu to check the reload list, which MRUProgramsList keeps in memory and
 * which survives a restart through the plugin's preferences. setUp and tearDown both call reset,
 * so every test starts from an empty reload list and default offsets and build setting; tearDown
 * also closes dialogs and ends the launches.
 */
package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.internal.MRUProgramsList;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.commands.FlashDropDown;
import com.ti.ccstudio.debug.ui.commands.LoadProgramOrSymbolDropDown;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Load Program, Load and Add Symbols, Load Program or Symbols, Verify Program, their dialog and the reload list. */
public class LoadProgramTest {
	/**
	 * CMD prefixes each command id. OTHER is a program whose bytes at 0x100 differ from app.out's,
	 * so a reload of app.out shows in memory.
	 */
	private static final String CMD = "com.ti.ccstudio.debug.ui.commands.", OTHER = "bytes 0 0x100 11 22 33 44\n";
	/**
	 * The four bytes app.out puts at 0x100, as mem reads them back after a load.
	 */
	private static final byte[] APP = { 1, 0, 5, 0 };
	private IProject p;
	private CCSLaunch l;
	/**
	 * The first core of the session, selected in setUp; the commands act on it.
	 */
	private ThreadDMContext core;

	@Before
	public void setUp() throws Exception {
		// Resetting here as well as in tearDown keeps entries stored by any earlier run out of
		// this test.
		reset();
		p = project("load7");
		file(p, "other.out", OTHER);
		// A symbols-only file: helper at 0x300 in code and extra at 0x240 in data, used to check
		// the offsets.
		file(p, "syms.out", "symbol helper 0x300 code\nsymbol extra 0x240 data\n");
		file(p, "loop.out", "bytes 0 0x100 05 00 01 00\n");
		l = debug(p);
		core = cores(l)[0];
		select(l, core);
	}

	@After
	public void tearDown() throws Exception {
		// Each dialog is closed on the UI thread. One may already be disposed because a dialog
		// closed before it took it down.
		for (Shell s : dialogs())
			ui(() -> {
				if (!s.isDisposed())
					s.close();
				return null;
			});
		terminateAll();
		reset();
	}

	@Test
	public void loadProgramPutsTheProgramIntoTheSelectedCore() {
		run("loadProgram", "Load Program", "app.out");
		assertArrayEquals(APP, mem(core));
		assertEquals(0x100, eval("main"));
		// The second core's memory stays zero, because the load goes only to the selected core.
		assertArrayEquals(new byte[4], mem(cores(l)[1]));
	}

	@Test
	public void loadSymbolsReplacesTheSymbolsMovedByTheOffsets() {
		run("loadProgram", "Load Program", "app.out");
		// Code offset 0x10 and data offset 32 move helper to 0x300 + 0x10 = 0x310 and extra to
		// 0x240 + 32 = 0x260. main from app.out no longer evaluates, because loading symbols
		// replaces them.
		run("loadSymbols", "Load Symbols", "syms.out", "0x10", "32");
		assertEquals(0x310, eval("helper"));
		assertEquals(0x260, eval("extra"));
		assertEquals(-1, eval("main"));
	}

	@Test
	public void addSymbolsKeepsTheLoadedSymbols() {
		run("loadProgram", "Load Program", "app.out");
		// Added with code offset 0x10, helper becomes 0x310 while main keeps 0x100.
		run("addSymbols", "Add Symbols", "syms.out", "0x10", "0");
		assertEquals(0x310, eval("helper"));
		assertEquals(0x100, eval("main"));
	}

	@Test
	public void loadProgramOrSymbolsLoadsAProgramOnAHaltedCoreAndSymbolsOnARunningOne() {
		run("loadProgramOrSymbols", "Load Program", "app.out");
		assertArrayEquals(APP, mem(core));
		runLoop();
		// On the running core the same command opens the Load Symbols dialog instead. The load
		// then fails with an error that asks to halt the core.
		run("loadProgramOrSymbols", "Load Symbols", "syms.out");
		Shell error = shell("Load Symbols Error");
		assertTrue(ui(() -> text(error)).contains("halt it first"));
	}

	@Test
	public void verifyProgramReportsAMismatchOnlyAfterMemoryChanged() {
		run("loadProgram", "Load Program", "app.out");
		run("verifyProgram", "Verify Program", "app.out");
		assertEquals(List.of(), dialogs());
		// Changing one byte at 0x102, inside the loaded range, makes the next verify report that
		// address.
		core.getTask().getMemoryAccess().writeMemory(0, 0x102, new byte[] { 9 });
		run("verifyProgram", "Verify Program", "app.out");
		Shell error = shell("Verify Program Error");
		assertTrue(ui(() -> text(error)).contains("at 0x00000102"));
	}

	@Test
	public void withNoCoreSelectedTheCommandsDoNothing() {
		// Only the launch is selected, not a core, so each command must finish without opening a
		// dialog.
		select(l);
		for (String cmd : new String[] { "loadProgram", "loadSymbols", "addSymbols", "loadProgramOrSymbols", "verifyProgram" }) {
			execute(CMD + cmd);
			waitFor(() -> done(cmd), cmd);
		}
		assertEquals(List.of(), dialogs());
	}

	@Test
	public void theDialogRefusesAnEmptyOrMissingPath() {
		execute(CMD + "loadProgram");
		Shell s = shell("Load Program");
		// Both an empty path and a path to a file never created fail with the same does-not-exist
		// error, and the dialog stays open.
		for (String bad : new String[] { "", path("none.out") }) {
			enter(s, bad);
			// OK opens an error dialog on top of s, so it is pressed later and the test waits for
			// that child shell.
			pressLater(s, "OK");
			waitFor(() -> ui(() -> s.getShells().length == 1), "the error");
			Shell error = ui(() -> s.getShells()[0]);
			assertTrue(ui(() -> text(error)).contains("does not exist"));
			press(error, "OK");
		}
		press(s, "Cancel");
		waitFor(() -> done("loadProgram"), "the command");
		assertArrayEquals(new byte[4], mem(core));
		// Cancelling after the refused paths loads nothing and leaves the reload list empty.
		assertFalse(MRUProgramsList.instance().hasEntries());
	}

	@Test
	public void theOffsetsAreRememberedForTheNextSymbolsDialog() {
		run("loadSymbols", "Load Symbols", "syms.out", "0x10", "32");
		execute(CMD + "addSymbols");
		Shell s = shell("Add Symbols");
		// The two text fields come prefilled with the code and data offsets last entered.
		assertEquals("0x10,32", ui(() -> ((Text) find(s, Text.class).get(0)).getText() + ","
				+ ((Text) find(s, Text.class).get(1)).getText()));
		press(s, "Cancel");
	}

	@Test
	public void browseProjectOffersTheProgramFilesOfTheProjectsOfTheCoresIsa() throws Exception {
		IProject other = project("load7msp");
		// This second project stores a different isa from load7's, and it must not be offered.
		file(other, ".settings/com.ti.ccstudio.project.prefs", "eclipse.preferences.version=1\nisa=MSP430\n");
		execute(CMD + "loadProgram");
		Shell s = shell("Load Program");
		pressLater(s, "Browse project...");
		Shell b = shell("Select a program");
		String[] shown = ui(() -> {
			Tree t = (Tree) find(b, Tree.class).get(0);
			String projects = "", files = "";
			TreeItem ours = null;
			for (TreeItem i : t.getItems()) {
				projects += i.getText() + ",";
				if (i.getText().equals("load7"))
					ours = i;
			}
			// The Expand event is what makes the tree's listener fill the project's children.
			notify(t, SWT.Expand, ours);
			for (TreeItem i : ours.getItems()) {
				files += i.getText() + ",";
				if (i.getText().equals("app.out")) {
					t.setSelection(i);
					notify(t, SWT.Selection, i);
				}
			}
			return new String[] { projects, files };
		});
		assertFalse(shown[0], shown[0].contains("load7msp"));
		// All four .out files of load7 must be listed, in this order.
		assertEquals("app.out,loop.out,other.out,syms.out,", shown[1]);
		press(b, "OK");
		// Choosing app.out and pressing OK writes its full path into the Load Program combo.
		waitFor(() -> path("app.out").equals(ui(() -> ((Combo) find(s, Combo.class).get(0)).getText())), "the program path");
		press(s, "Cancel");
		other.delete(true, true, null);
	}

	@Test
	public void buildBeforeLoadCancelsTheLoadWhenTheSaveIsCancelledOrTheBuildFailed() throws Exception {
		CCSDebugUIPlugin.getDefault().getPreferenceStore().setValue(FlashDropDown.PREF__BUILD_BEFORE_LOAD, true);
		// An open editor with unsaved text makes the build ask to save first.
		ITextEditor editor = ui(() -> (ITextEditor) IDE.openEditor(page(), file(p, "notes.txt", "a")));
		ui(() -> {
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("b");
			return null;
		});
		start("loadProgram", "Load Program", "app.out");
		// Cancelling the save cancels the load, so memory stays zero.
		press(shell("Save Resource"), "Cancel");
		waitFor(() -> done("loadProgram"), "the command");
		assertArrayEquals(new byte[4], mem(core));
		// The editor is closed without saving, so later loads find no unsaved resource.
		ui(() -> page().closeEditor(editor, false));
		p.createMarker(IMarker.PROBLEM).setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		// With an error marker present the build asks first: No loads nothing, Yes loads app.out.
		for (String answer : new String[] { "No", "Yes" }) {
			start("loadProgram", "Load Program", "app.out");
			press(shell("Build Project Before Load"), answer);
			waitFor(() -> done("loadProgram"), "the command");
			assertArrayEquals(answer.equals("No") ? new byte[4] : APP, mem(core));
		}
	}

	@Test
	public void eachOkPutsItsFileOnTopAndTheListSurvivesARestart() {
		run("loadProgram", "Load Program", "app.out");
		run("loadSymbols", "Load Symbols", "syms.out", "0x10", "0x20");
		List<String> items = dropDown(null);
		// The latest OK is on top. A symbols entry carries its offsets in decimal, so 0x10 and
		// 0x20 show as (16,32).
		assertTrue(items.toString(), items.get(0).endsWith("/syms.out (16,32)") && items.get(1).endsWith("/app.out"));
		// Emptying the in-memory list makes the next fill read it back from the preferences, and
		// that must give the same items.
		MRUProgramsList.instance().mruOutFiles.clear();
		assertEquals(items, dropDown(null));
	}

	@Test
	public void theDropDownShowsEachEntryOnceAtMostMaxEntriesAndNoBlankOne() throws Exception {
		// An empty list gives no items at all, not a blank one.
		assertEquals(List.of(), dropDown(null));
		int max = MRUProgramsList.instance().getMaxEntries();
		// This loads max + 1 distinct programs, one more than the list holds, so the oldest,
		// f0.out, is pushed out.
		for (int i = 0; i <= max; i++) {
			file(p, "f" + i + ".out", OTHER);
			run("loadProgram", "Load Program", "f" + i + ".out");
		}
		// Loading f5.out again moves it to the top instead of adding a second entry. f<max>.out,
		// the newest of the others, comes second.
		run("loadProgram", "Load Program", "f5.out");
		List<String> items = dropDown(null);
		assertEquals(max, new HashSet<>(items).size());
		assertEquals(max, items.size());
		assertTrue(items.toString(), items.get(0).endsWith("/f5.out") && items.get(1).endsWith("/f" + max + ".out"));
		assertFalse(items.toString().contains("/f0.out"));
	}

	@Test
	public void theItemsAreEnabledAsTheSelectedCoresAllow() {
		run("loadProgram", "Load Program", "app.out");
		run("addSymbols", "Add Symbols", "syms.out", "0x10", "0");
		assertFalse(dropDown(null).toString().contains("disabled"));
		select(l);
		// With no core selected, every reload item is disabled.
		assertTrue(dropDown(null).stream().allMatch(s -> s.endsWith("(disabled)")));
		select(l, core);
		runLoop();
		// A running core also disables them all.
		assertTrue(dropDown(null).stream().allMatch(s -> s.endsWith("(disabled)")));
	}

	@Test
	public void clickingAnItemLoadsItsEntryAgainTheSameWay() {
		run("loadProgram", "Load Program", "app.out");
		run("addSymbols", "Add Symbols", "syms.out", "0x10", "0");
		run("loadProgram", "Load Program", "other.out");
		// Reloading app.out over other.out puts 01 back at 0x100.
		dropDown("/app.out");
		waitFor(() -> mem(core)[0] == 1, "the program");
		// The symbols entry reloads as an add with offsets 16 and 0: helper becomes 0x310 and main
		// stays 0x100.
		dropDown("/syms.out (16,0)");
		waitFor(() -> eval("helper") == 0x310, "the symbols");
		assertEquals(0x100, eval("main"));
	}

	private static void reset() {
		MRUProgramsList.instance().mruOutFiles.clear();
		IPreferenceStore ps = CCSDebugUIPlugin.getDefault().getPreferenceStore();
		// Resets the base key and its numbered keys .1 to .10, eleven keys in all.
		for (int i = 0; i <= 10; i++)
			ps.setToDefault("MODULES_MRU_PATH" + (i == 0 ? "" : "." + i));
		// The offsets remembered by the symbols dialogs and the build setting also go back to
		// their defaults.
		for (String key : new String[] { "MODULES_CODE_OFFSET", "MODULES_DATA_OFFSET", FlashDropDown.PREF__BUILD_BEFORE_LOAD })
			ps.setToDefault(key);
	}

	private String path(String name) {
		return p.getFile(name).getLocation().toOSString();
	}

	/** Runs the command, enters the file (and the offsets) in its dialog and presses OK. */
	private void start(String cmd, String title, String file, String... offsets) {
		execute(CMD + cmd);
		Shell s = shell(title);
		// The file name is turned into an absolute path through the project's location.
		enter(s, path(file), offsets);
		press(s, "OK");
	}

	/** Like start, then waits until the command has done its work. */
	private void run(String cmd, String title, String file, String... offsets) {
		start(cmd, title, file, offsets);
		waitFor(() -> done(cmd), cmd);
	}

	/** Loads a branch-to-self program and lets the core run it. */
	private void runLoop() {
		run("loadProgram", "Load Program", "loop.out");
		// The loop program keeps the core running until it is halted or the session ends.
		core.getUser().run();
	}

	/** The command's handler is enabled again once its job has ended. */
	private static boolean done(String cmd) {
		return ui(() -> PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(CMD + cmd).isEnabled());
	}

	private static void enter(Shell s, String path, String... offsets) {
		ui(() -> {
			((Combo) find(s, Combo.class).get(0)).setText(path);
			// Offsets fill the text fields in dialog order. In the symbols dialogs the first is
			// the code offset and the second the data offset, as the loadSymbols test shows.
			for (int i = 0; i < offsets.length; i++)
				((Text) find(s, Text.class).get(i)).setText(offsets[i]);
			return null;
		});
	}

	/** Presses the button once this call has returned, for a button that opens a dialog. */
	private static void pressLater(Shell s, String label) {
		ui(() -> {
			// Posted from the UI thread, the press runs only after this ui call has returned, so
			// the dialog it opens cannot block the test.
			Display.getCurrent().asyncExec(() -> press(s, label));
			return null;
		});
	}

	private static List<Control> find(Composite c, Class<?> type) {
		// Searches depth-first in child order. The children of a matching control are not
		// searched.
		List<Control> found = new ArrayList<>();
		for (Control child : c.getChildren())
			if (type.isInstance(child))
				found.add(child);
			else if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		return found;
	}

	private static String text(Composite c) {
		// Joins the label texts with nothing between them, searching nested composites. Other
		// controls add nothing.
		String s = "";
		for (Control child : c.getChildren())
			s += child instanceof Label ? ((Label) child).getText() : child instanceof Composite ? text((Composite) child) : "";
		return s;
	}

	private static void notify(Tree t, int type, TreeItem item) {
		Event e = new Event();
		e.item = item;
		t.notifyListeners(type, e);
	}

	/** The reload items of the Load drop-down as it fills its menu; clicks the one whose label ends with click. */
	private static List<String> dropDown(String click) {
		return ui(() -> {
			Menu m = new Menu(page().getWorkbenchWindow().getShell());
			new LoadProgramOrSymbolDropDown().fill(m, -1);
			List<String> items = new ArrayList<>();
			for (MenuItem i : m.getItems())
				if ((i.getStyle() & SWT.SEPARATOR) == 0) {
					// Markers are appended so tests can check icon and enablement through plain
					// strings, for example ".../app.out (disabled)".
					items.add(i.getText() + (i.getImage() == null ? " (no icon)" : "") + (i.isEnabled() ? "" : " (disabled)"));
					if (click != null && i.getText().endsWith(click))
						i.notifyListeners(SWT.Selection, new Event());
				}
			m.dispose();
			return items;
		});
	}

	private byte[] mem(ThreadDMContext t) {
		// Reads four bytes at 0x100 on page 0, the range app.out writes.
		return t.getTask().getMemoryAccess().readMemory(0, 0x100, 4);
	}

	/** The expression's value on the core, -1 when it does not evaluate. */
	private long eval(String expression) {
		long[] v = { -1 };
		// v[0] is read as soon as the request returns, so this relies on the callback having run
		// during the call. An evaluation with no data gives -1, as for a symbol that is not known.
		core.getTask().getExpressionEvaluator().requestEvaluation(expression,
				d -> v[0] = d.getTargetData() == null ? -1 : d.getTargetData().toLongLong(), true);
		return v[0];
	}
}
