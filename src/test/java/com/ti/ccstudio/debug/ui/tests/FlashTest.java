/*
 * Tests the Flash command end to end through the workbench. Each test prepares a project and acts
 * as a user would: it selects in the Project Explorer, fills the Flash drop-down into a fresh
 * menu, presses dialog buttons and executes commands. It then checks the launch manager, the
 * launch configurations and the preference stores. Anything that opens a modal dialog is posted
 * with async, so the test thread can find that dialog by its title and press its buttons. All
 * tests share the plugin's preference store and the launch manager; tearDown closes dialogs,
 * resets the changed keys and ends every launch after each test.
 */
package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.commands.FlashDropDown;
import com.ti.ccstudio.debug.ui.launch.CCSLauncher;
import com.ti.ccstudio.debug.ui.launch.ULPAdvisorPopup;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.IInternalDebugUIConstants;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchHistory;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/** Flash: the command and its enablement, its drop-down, Select Program to Load, Build Project Before Load, power advice. */
public class FlashTest {
	/** MOV R0,#5; B 0x100: runs until the launch ends. */
	private static final String LOOP = "isa TMS320C28XX\nentry 0x100\nbytes 0 0x100 01 00 05 00  05 00 01 00\n";
	/**
	 * FLASH is the command id. BUILD is both the drop-down item's label and the title of the
	 * question asked on load, so one string serves for both.
	 */
	private static final String FLASH = "com.ti.ccstudio.debug.ui.commands.flash", BUILD = "Build Project Before Load",
			ADVICE = "Power Advice", RUN = ILaunchManager.RUN_MODE;
	/**
	 * The debugger UI plugin's store is shared by all tests and by the code under test. tearDown
	 * puts every key the tests change back to its default.
	 */
	private final IPreferenceStore prefs = CCSDebugUIPlugin.getDefault().getPreferenceStore();

	@After
	public void tearDown() throws Exception {
		// Dialogs are closed first, so no modal dialog left by a failed test is still open while
		// the preferences are reset and the launches are ended.
		closeDialogs();
		ui(() -> {
			// flashRelaunches changes this workbench preference. Restoring it here keeps later
			// tests on the default launch behaviour.
			DebugUIPlugin.getDefault().getPreferenceStore().setToDefault(IInternalDebugUIConstants.PREF_USE_CONTEXTUAL_LAUNCH);
			return null;
		});
		prefs.setToDefault(FlashDropDown.PREF__BUILD_BEFORE_LOAD);
		prefs.setToDefault("HIDE_ULP_POPUP");
		terminateAll();
	}

	@Test
	public void selectProgramToLoadRunsTheChosenProgramOnTheSelectedProject() throws Exception {
		IProject p = project("flash_select");
		String loop = file(p, "loop.out", LOOP).getLocation().toOSString();
		// With nothing selected there is no project to load into, so the item must be disabled.
		select(null);
		assertFalse(ui(() -> item(dropDown(), "Select Program to Load").isEnabled()));
		select(p);
		MenuItem item = ui(() -> item(dropDown(), "Select Program to Load"));
		assertTrue(ui(item::isEnabled));
		// The item opens the modal Load Program dialog, so it is selected later on the UI thread.
		// A synchronous call would not return until the dialog closed.
		async(() -> item.notifyListeners(SWT.Selection, new Event()));
		Shell d = shell("Load Program");
		ui(() -> {
			// The dialog's first combo holds the program path.
			widgets(d, Combo.class).get(0).setText(loop);
			return null;
		});
		press(d, "OK");
		waitFor(() -> CCSLaunch.getActiveCCSLaunch() != null, "the run launch");
		CCSLaunch l = CCSLaunch.getActiveCCSLaunch();
		assertEquals(RUN, l.getLaunchMode());
		assertEquals(loop, l.getLaunchConfiguration().getAttribute(CCSLaunchConfigWorkingCopy.ATTR_PROGRAM, ""));
		// The target configuration must come from the selected project's target.ccxml.
		assertEquals(p.getFile("target.ccxml").getLocation().toOSString(), l.getTargetConfigFile());
		// Loaded and running: the launch goes on until it is ended, and Flash stays offered meanwhile
		Thread.sleep(1500);
		assertFalse(l.isTerminated());
		assertTrue(enabled(FLASH));
	}

	@Test
	public void flashRelaunchesTheLastRunLaunchTheDropDownLists() throws Exception {
		IProject p = project("flash_history");
		// Contextual launch is turned off for this test only; tearDown sets it back to its
		// default.
		ui(() -> {
			DebugUIPlugin.getDefault().getPreferenceStore().setValue(IInternalDebugUIConstants.PREF_USE_CONTEXTUAL_LAUNCH, false);
			return null;
		});
		LaunchHistory h = DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchHistory(IDebugUIConstants.ID_RUN_LAUNCH_GROUP);
		// Emptying the run group's history makes the drop-down start from its empty state.
		for (ILaunchConfiguration c : h.getHistory())
			h.removeFromHistory(c);
		// Nothing launched yet: the drop-down says so and Flash opens the run configurations
		assertEquals("(no launch history)", ui(() -> dropDown()[0].getText()));
		assertFalse(ui(() -> dropDown()[0].isEnabled()));
		// With no history, Flash opens the modal Run Configurations dialog, hence async. Close
		// dismisses that dialog without launching anything.
		async(() -> execute(FLASH));
		press(shell("Run Configurations"), "Close");
		CCSLauncher.launch(p, p.getFile("app.out").getLocation().toOSString(), RUN);
		// app.out runs to its end, so the first run launch is found once it has terminated.
		CCSLaunch first = ended(null);
		assertEquals("flash_history app.out", ui(() -> dropDown()[0].getText()));
		// A debug session in between is not a run launch: Flash still relaunches the program
		CCSLaunch session = debug(p);
		session.terminate();
		waitFor(session::isTerminated, "the debug session to end");
		// The ended session is also a terminated CCSLaunch. Removing it stops ended(first) from
		// returning the session instead of the relaunch.
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(session);
		execute(FLASH);
		CCSLaunch again = ended(first);
		assertEquals(first.getLaunchConfiguration(), again.getLaunchConfiguration());
		assertEquals(RUN, again.getLaunchMode());
		// The build check item toggles a lasting preference; the menu shows it when filled again
		for (boolean on : new boolean[] { true, false }) {
			ui(() -> {
				item(dropDown(), BUILD).notifyListeners(SWT.Selection, new Event());
				return null;
			});
			assertEquals(on, prefs.getBoolean(FlashDropDown.PREF__BUILD_BEFORE_LOAD));
			assertEquals(on, ui(() -> item(dropDown(), BUILD).getSelection()));
		}
	}

	@Test
	public void flashIsDisabledWhileDebugging() throws Exception {
		assertTrue(enabled(FLASH));
		CCSLaunch l = debug(project("flash_tester"));
		waitFor(() -> !enabled(FLASH), "Flash to be disabled");
		l.terminate();
		waitFor(() -> enabled(FLASH), "Flash to be enabled");
	}

	@Test
	public void buildBeforeLoadAsksOnBuildErrorsAndAFailedLoadEndsTheLaunch() throws Exception {
		IProject p = project("flash_build");
		String loop = file(p, "loop.out", LOOP).getLocation().toOSString();
		prefs.setValue(FlashDropDown.PREF__BUILD_BEFORE_LOAD, true);
		// An error marker on the project is what makes Build Project Before Load ask before
		// loading.
		p.createMarker(IMarker.PROBLEM).setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		// "No": nothing is loaded, the launch ends at once
		CCSLauncher.launch(p, loop, RUN);
		press(shell(BUILD), "No");
		// After No, the launch ends without a program loaded, so ended finds it terminated.
		ended(null);
		// "Yes": the program is loaded and runs
		CCSLauncher.launch(p, loop, RUN);
		press(shell(BUILD), "Yes");
		waitFor(() -> CCSLaunch.getActiveCCSLaunch() != null, "the run launch");
		Thread.sleep(1500);
		assertFalse(CCSLaunch.getActiveCCSLaunch().isTerminated());
		// The running loop must be ended first, or getActiveCCSLaunch below would still see it.
		terminateAll();
		// Without errors no question (it would hold the launch); a program the server can't load ends it with its message
		p.deleteMarkers(IMarker.PROBLEM, true, 0);
		// The file holds a record the loader cannot parse. The test waits for the loader's message
		// to appear in the platform log.
		CCSLauncher.launch(p, file(p, "bad.out", "nothing\n").getLocation().toOSString(), RUN);
		waitFor(() -> log().contains("unknown record 'nothing'"), "the load error");
		assertNull(CCSLaunch.getActiveCCSLaunch());
	}

	@Test
	public void powerAdviceShowsOnLaunchUntilTheUserAsksNotToSeeItAgain() throws Exception {
		IProject p = advised("flash_ulp");
		String app = p.getFile("app.out").getLocation().toOSString();
		CCSLauncher.launch(p, app, RUN);
		Shell s = shell(ADVICE);
		assertEquals(3, (int) ui(() -> widgets(s, Link.class).size()));
		ui(() -> {
			// Setting the box alone fires no event, so a Selection event is sent too, as a real
			// click would.
			toggle(s).setSelection(true);
			toggle(s).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		press(s, "OK");
		// Ticking the box stores ALWAYS under HIDE_ULP_POPUP; the next launch then opens no popup.
		assertEquals(MessageDialogWithToggle.ALWAYS, prefs.getString("HIDE_ULP_POPUP"));
		CCSLaunch first = ended(null);
		CCSLauncher.launch(p, app, RUN);
		ended(first);
		assertFalse(visible(ADVICE));
	}

	@Test
	public void modalPowerAdviceShowsUntilTheUserAsksNotToSeeItAgain() throws Exception {
		IProject plain = project("flash_plain"), p = advised("flash_modal");
		PreferenceStore store = new PreferenceStore();
		// A project without the advice option gets PROCEED_ID at once, without a dialog.
		assertEquals(IDialogConstants.PROCEED_ID, (int) ui(() -> ULPAdvisorPopup.showModalIfNecessary(plain, store, "k")));
		// These slots are filled on the UI thread and polled here; -1 means no answer yet.
		int[] result = { -1, -1 };
		// showModalIfNecessary blocks while its dialog is open, so it runs async and its answer
		// lands in result[0].
		async(() -> result[0] = ULPAdvisorPopup.showModalIfNecessary(p, store, "k"));
		Shell s = shell(ADVICE);
		ui(() -> {
			toggle(s).setSelection(true);
			toggle(s).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		press(s, "Proceed");
		waitFor(() -> result[0] == IDialogConstants.PROCEED_ID, "the popup's answer");
		// The choice is stored in the given store under the given key, not in the plugin's store.
		assertEquals(MessageDialogWithToggle.ALWAYS, store.getString("k"));
		async(() -> result[1] = ULPAdvisorPopup.showModalIfNecessary(p, store, "k"));
		// With ALWAYS stored under k, the second call answers PROCEED_ID without opening the
		// dialog.
		waitFor(() -> result[1] == IDialogConstants.PROCEED_ID, "the answer without a popup");
		assertFalse(visible(ADVICE));
	}

	/** A project whose compiler offers the power advice option. */
	private static IProject advised(String name) throws Exception {
		IProject p = project(name);
		// Compiler options live in the project-scoped node. flush writes --advice:power out before
		// the project is used.
		org.osgi.service.prefs.Preferences node = new ProjectScope(p).getNode("com.ti.ccstudio.project");
		node.put("compilerOptions", "--advice:power -O2");
		node.flush();
		return p;
	}

	/** Selects the project (or nothing) in the Project Explorer, as the user does. */
	private static void select(IProject p) {
		IViewPart v = showView(IPageLayout.ID_PROJECT_EXPLORER);
		StructuredSelection s = p == null ? StructuredSelection.EMPTY : new StructuredSelection(p);
		// The selection is set again on every poll until the workbench page reports it, because
		// the view may not pass it on at once.
		waitFor(() -> ui(() -> {
			v.getSite().getSelectionProvider().setSelection(s);
			return s.equals(page().getSelection());
		}), "the selection");
	}

	/** The Flash drop-down's items, filled as when the user opens it. UI thread. */
	private static MenuItem[] dropDown() {
		// A fresh pop-up menu on the workbench shell, filled the way the drop-down fills its own
		// menu when opened.
		Menu m = new Menu(page().getWorkbenchWindow().getShell(), SWT.POP_UP);
		new FlashDropDown().fill(m, 0);
		return m.getItems();
	}

	private static MenuItem item(MenuItem[] items, String text) {
		for (MenuItem i : items)
			if (text.equals(i.getText()))
				return i;
		// A missing label fails the test and names the label.
		throw new AssertionError("no menu item " + text);
	}

	/** Whether the command can run now, as its menu items show. */
	private static boolean enabled(String id) {
		return ui(() -> {
			Command c = page().getWorkbenchWindow().getService(ICommandService.class).getCommand(id);
			// Command.setEnabled, given the handler service's current evaluation state, makes the
			// handler recompute its enablement. isEnabled then reflects the present selection and
			// launches instead of an old value.
			c.setEnabled(page().getWorkbenchWindow().getService(IHandlerService.class).getCurrentState());
			return c.isEnabled();
		});
	}

	/** Waits for another launch of the debugger to end, and gives it. */
	private static CCSLaunch ended(ILaunch other) {
		// A one-element array lets the polling lambda hand its find back.
		ILaunch[] found = new ILaunch[1];
		waitFor(() -> {
			// Each poll scans all launches and keeps the last terminated CCSLaunch other than
			// other. This finds the wanted launch only when no other terminated debugger launch is
			// still registered.
			for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches())
				if (l != other && l instanceof CCSLaunch && l.isTerminated())
					found[0] = l;
			return found[0] != null;
		}, "a run launch to end");
		return (CCSLaunch) found[0];
	}

	private static boolean visible(String title) {
		return ui(() -> {
			// Only a visible shell whose title matches exactly counts.
			for (Shell s : Display.getDefault().getShells())
				if (s.isVisible() && title.equals(s.getText()))
					return true;
			return false;
		});
	}

	private static void async(Runnable r) {
		// This returns at once and the runnable runs later on the UI thread, so it may open a
		// modal dialog while the test goes on.
		Display.getDefault().asyncExec(r);
	}

	/** The "Do not show this message again" box. */
	private static Button toggle(Shell s) {
		// Returns the first button with the CHECK style, or null when the dialog has none.
		for (Button b : widgets(s, Button.class))
			if ((b.getStyle() & SWT.CHECK) != 0)
				return b;
		return null;
	}

	private static String log() {
		try {
			// The whole platform log is read on every poll. An unreadable log counts as empty, so
			// waitFor simply tries again.
			return new String(java.nio.file.Files.readAllBytes(Platform.getLogFileLocation().toFile().toPath()));
		} catch (java.io.IOException e) {
			return "";
		}
	}

}
