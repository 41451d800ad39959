/*
 * JUnit tests that drive a debug session through the workbench. They cover launching from a target
 * configuration, per-core contexts and selection, command enablement, restart and terminate,
 * progress jobs for load and verify tasks, server-side dialogs, and the switch to the Debug
 * perspective. Each test builds a project with the Fixture helpers, starts a launch and then polls
 * the UI with waitFor and ui until the expected state appears. The private helpers at the end read
 * command enablement, load a program on one core and read a core's PC.
 */
package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ContainerDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.DebugUIUtils;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.IPreferenceConstants;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.progress.ProgressInfoItem;
import org.junit.After;
import org.junit.Test;

public class SessionTest {
	@After
	public void tearDown() throws Exception {
		// Runs after every test, pass or fail, so each test begins with no launch left over from
		// an earlier one.
		terminateAll();
	}

	@Test
	public void launchSelectedConfigurationStartsSessionWithOneContextPerCore() throws Exception {
		IProject p = project("session");
		CCSLaunch launch = debug(p);
		// The contexts come back in configuration order, so index 0 is CORE1 and index 1 is CORE2.
		ThreadDMContext[] cores = cores(launch);
		assertEquals(CORE1, cores[0].getDisplayName());
		assertEquals(CORE2, cores[1].getDisplayName());
		assertEquals(p.getFile("target.ccxml").getLocation().toOSString(), launch.getTargetConfigFile());
		// Selecting the second core in the Debug view must make it the context that DebugUIUtils
		// reports as active.
		select(launch, cores[1]);
		assertEquals(cores[1], DebugUIUtils.getActiveDebugThreadDMContext());
		launch.terminate();
		waitFor(launch::isTerminated, "the launch to end");
	}

	@Test
	public void launchIsOfferedForExactlyOneConfigurationFile() throws Exception {
		IProject p = project("s6offer");
		// A second configuration file is needed so that the two-file selection below can be made.
		file(p, "other.ccxml", CCXML);
		org.eclipse.ui.IViewPart view = showView("com.ti.ccstudio.system.setup.ui.TargetConfigurationsView");
		selectConfiguration(view);
		// The launch command must be enabled only for a selection of exactly one file: none and
		// two keep it disabled.
		waitFor(() -> !enabled(LAUNCH), "no launch without a file");
		selectConfiguration(view, p.getFile("target.ccxml"), p.getFile("other.ccxml"));
		waitFor(() -> !enabled(LAUNCH), "no launch with two files");
		selectConfiguration(view, p.getFile("other.ccxml"));
		waitFor(() -> enabled(LAUNCH), "launch with one file");
	}

	@Test
	public void restartSetsTheCoreBackToItsEntryAndTerminateEndsTheSession() throws Exception {
		IProject p = project("s6restart");
		CCSLaunch launch = debug(p);
		ThreadDMContext[] cores = cores(launch);
		assertNull(load(launch, cores[0], p.getFile("app.out").getLocation().toOSString()));
		select(launch, cores[0]);
		// Restart follows the selected core: it is enabled on core 0, which has a program, and
		// disabled on core 1, which has none.
		waitFor(() -> enabled(RESTART), "Restart on a core with a program");
		select(launch, cores[1]);
		waitFor(() -> !enabled(RESTART), "no Restart on a core without a program");
		select(launch, cores[0]);
		waitFor(() -> enabled(RESTART), "Restart again");
		cores[0].getUser().run();
		waitFor(() -> !cores[0].getUser().isRunning(), "the program to halt");
		// After running and halting, the PC must have moved off the entry point 0x100, or the
		// restart check below would pass without doing anything.
		assertNotEquals(0x100, pc(cores[0]));
		execute(RESTART);
		waitFor(() -> pc(cores[0]) == 0x100, "PC at the entry point");

		// The session is looked up before terminating, so its id can still be checked once the
		// launch has ended.
		DsfSession session = DsfSession.getSession(cores[0].getSessionId());
		execute("org.eclipse.debug.ui.commands.Terminate");
		waitFor(launch::isTerminated, "the launch to end");
		waitFor(() -> !DsfSession.isSessionActive(session.getId()), "the session to end");
		// A tracker on the ended session must find no ApplicationService, showing that the
		// session's services were unregistered.
		assertNull(new DsfServicesTracker(CCSDebugUIPlugin.getDefault().getBundle().getBundleContext(), session.getId())
				.getService(ApplicationService.class));
		assertEquals(0, launch.getChildren().length);
	}

	@Test
	public void serverTaskShowsAsJobThatCanBeCancelledOrFail() throws Exception {
		IProject p = project("s6progress");
		// Adds 16000 bytes of data to the program so that the load lasts long enough to show
		// progress and to be cancelled.
		String big = file(p, "big.out", PROGRAM + "bytes 1 0x1000" + " 5A".repeat(16000) + "\n").getLocation().toOSString();
		// Changes one byte pair of the program, so that verifying the loaded image against this
		// file fails at 0x00000102 further down.
		String bad = file(p, "bad.out", PROGRAM.replace("05 00", "06 00")).getLocation().toOSString();
		CCSLaunch launch = debug(p);
		ThreadDMContext core = cores(launch)[0];
		IPreferenceStore ps = WorkbenchPlugin.getDefault().getPreferenceStore();
		// The end of the last task takes the setting for the user's choice, and a task's dialog writes it back after that
		// end: a task that ends with the setting off clears the choice, once its job and dialog and earlier ones are done
		ps.setValue(IPreferenceConstants.RUN_IN_BACKGROUND, false);
		assertNull(load(launch, core, bad));
		// Polls on the UI thread until no progress-dialog job of either class named in the pattern
		// is still scheduled or running.
		waitFor(() -> ui(() -> java.util.Arrays.stream(Job.getJobManager().find(null)).noneMatch(
				j -> j.getClass().getName().matches(".*(ProgressManager\\$DSJob|ProgressMonitorFocusJobDialog\\$\\d+)"))),
				"the tasks' jobs and dialogs to end");
		ps.setValue(IPreferenceConstants.RUN_IN_BACKGROUND, true);
		// A concurrent map is used because the done callbacks arrive on job threads while the test
		// thread reads the map.
		Map<String, IStatus> results = new ConcurrentHashMap<>();
		IJobChangeListener done = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				results.put(event.getJob().getName(), event.getResult());
			}
		};
		// The listener is added before the load starts so the load job's end is recorded; the
		// finally block removes it.
		Job.getJobManager().addJobChangeListener(done);
		try {
			showView(IPageLayout.ID_PROGRESS_VIEW);
			// The load blocks until the task ends, so it runs on another thread while this thread
			// watches and presses buttons in the UI.
			CompletableFuture<String> loaded = CompletableFuture.supplyAsync(() -> load(launch, core, big));
			waitFor(() -> ui(() -> {
				// The check passes once a single Progress view item has both a bar with a positive
				// selection and a subtask link that names big.out's data and CORE1.
				for (ProgressInfoItem item : widgets(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), ProgressInfoItem.class)) {
					boolean bar = false, subtask = false;
					for (ProgressBar b : widgets(item, ProgressBar.class))
						bar |= b.getSelection() > 0;
					for (Link l : widgets(item, Link.class))
						subtask |= l.getText().contains("Loading program: big.out: Data 0x") && l.getText().contains("(" + CORE1 + ")");
					if (bar && subtask)
						return true;
				}
				return false;
			}), "the job's percentage and subtask in the Progress view");
			assertFalse(ps.getBoolean(IPreferenceConstants.RUN_IN_BACKGROUND));
			press(shell("Loading program: big.out"), "Cancel");
			// A cancelled load returns the text User Canceled and not null; its job still ends
			// with an OK status.
			assertEquals("User Canceled", loaded.get());
			waitFor(() -> results.containsKey("Loading program: big.out"), "the load job to end");
			assertTrue(results.get("Loading program: big.out").isOK());
			assertTrue(ps.getBoolean(IPreferenceConstants.RUN_IN_BACKGROUND));

			// A failed task is the command's to report: its job ends OK and the only error box is the command's.
			execute("com.ti.ccstudio.debug.ui.commands.verifyProgram");
			Shell dialog = shell("Verify Program");
			ui(() -> {
				// The path is typed into the dialog's first combo, which holds the program file to
				// verify.
				widgets(dialog, Combo.class).get(0).setText(bad);
				return null;
			});
			press(dialog, "OK");
			waitFor(() -> results.containsKey("Verifying program: bad.out"), "the verify job to end");
			assertTrue(results.get("Verifying program: bad.out").isOK());
			Shell error = shell("Verify Program Error");
			// The second label of the error box holds the message text, and the first label holds
			// the icon.
			assertTrue(ui(() -> widgets(error, Label.class).get(1).getText()).startsWith("Verification failed at 0x00000102"));
			assertEquals(java.util.List.of(error), dialogs());
			press(error, "OK");
		} finally {
			Job.getJobManager().removeJobChangeListener(done);
			// Restores the background setting even if an assertion fails, so later tests start
			// with the default.
			ps.setToDefault(IPreferenceConstants.RUN_IN_BACKGROUND);
		}
	}

	@Test
	public void serverDialogShowsItsMessageAndButtonsAndItsAnswerGoesBack() throws Exception {
		IProject p = project("s6dialog");
		// The xds110 type makes the connection fail, which brings up the retry dialog. The other
		// program's ISA differs from the cores', which later brings up the load question.
		file(p, "target.ccxml", CCXML.replace("type=\"simulator\"", "type=\"xds110\""));
		file(p, "other.out", PROGRAM.replace("isa TMS320C28XX", "isa TMS320C66XX"));
		org.eclipse.ui.IViewPart view = showView("com.ti.ccstudio.system.setup.ui.TargetConfigurationsView");
		selectConfiguration(view, p.getFile("target.ccxml"));
		execute(LAUNCH);
		Shell shell = shell("Error connecting to the target");
		ui(() -> {
			StyledText message = widgets(shell, StyledText.class).get(0);
			// The full message is passed as the assertion text, so a failure shows what was
			// actually displayed.
			assertTrue(message.getText(), message.getText().startsWith("Simulator (type xds110) did not answer"));
			StyleRange link = message.getStyleRanges()[0];
			assertEquals(SWT.UNDERLINE_LINK, link.underlineStyle);
			// StyledText.getText takes an inclusive end offset, hence start plus length minus one.
			assertEquals("https://en.wikipedia.org/wiki/JTAG", message.getText(link.start, link.start + link.length - 1));
			assertEquals(shell.getDisplay().getSystemImage(SWT.ICON_ERROR), widgets(shell, Label.class).get(0).getImage());
			assertEquals("&Retry", shell.getDefaultButton().getText());
			return null;
		});
		press(shell, "Cancel");
		// Cancelling the connection ends in a Problem Occurred box and leaves no active launch.
		press(shell("Problem Occurred"), "OK");
		assertNull(CCSLaunch.getActiveCCSLaunch());

		// The launch waits on the connection dialog, so it runs on another thread while the test
		// answers the dialog.
		CompletableFuture<CCSLaunch> started = CompletableFuture.supplyAsync(() -> debug(p));
		Shell retry = shell("Error connecting to the target");
		ui(() -> {
			Button auto = widgets(retry, Button.class).stream().filter(b -> b.getText().equals("Enable &auto retry")).findFirst().get();
			auto.setSelection(true);
			// setSelection fires no event, so a Selection event is sent by hand for the dialog to
			// act on the checkbox.
			auto.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			return null;
		});
		// Writing back the simulator configuration lets the next automatic retry connect, and the
		// server then withdraws the dialog itself.
		file(p, "target.ccxml", CCXML);
		waitFor(() -> ui(retry::isDisposed), "the server to withdraw the dialog");
		CCSLaunch launch = started.get();
		ThreadDMContext core = cores(launch)[0];
		CompletableFuture<String> loaded = CompletableFuture.supplyAsync(() -> load(launch, core, p.getFile("other.out").getLocation().toOSString()));
		Shell question = shell("Program Load");
		ui(() -> {
			assertEquals(question.getDisplay().getSystemImage(SWT.ICON_QUESTION), widgets(question, Label.class).get(0).getImage());
			assertEquals("&No", question.getDefaultButton().getText());
			// The ISA question offers exactly two buttons, with No as the default.
			assertEquals(2, widgets(question, Button.class).size());
			return null;
		});
		press(question, "Yes");
		assertNull(loaded.get());
		// Answering Yes loads the program despite the ISA mismatch, and the PC lands on the entry
		// point 0x100.
		assertEquals(0x100, pc(core));
	}

	@Test
	public void debugLaunchOpensTheDebugViewInTheDebugPerspective() throws Exception {
		IProject p = project("s6view");
		IPreferenceStore debugUi = DebugUITools.getPreferenceStore();
		org.eclipse.debug.core.ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.ti.ccstudio.debug.launchType");
		// The plugin's own preference for opening the Debug view must be on for the view to appear
		// on launch.
		assertTrue(CCSDebugUIPlugin.getDefault().getPreferenceStore().getBoolean("AUTOMATICALLY_OPEN_DEBUG_VIEW"));
		try {
			debugUi.setValue("org.eclipse.debug.ui.switch_to_perspective", "always");
			DebugUITools.setLaunchPerspective(type, ILaunchManager.DEBUG_MODE, IDebugUIConstants.ID_DEBUG_PERSPECTIVE);
			// Starts from the Resource perspective with the Debug view hidden in the Debug
			// perspective, so the launch itself has to switch perspective and reopen the view.
			ui(() -> {
				PlatformUI.getWorkbench().showPerspective(IDebugUIConstants.ID_DEBUG_PERSPECTIVE, page().getWorkbenchWindow());
				page().hideView(page().findView(IDebugUIConstants.ID_DEBUG_VIEW));
				return PlatformUI.getWorkbench().showPerspective("org.eclipse.ui.resourcePerspective", page().getWorkbenchWindow());
			});
			debug(p);
			waitFor(() -> ui(() -> page().getPerspective().getId().equals(IDebugUIConstants.ID_DEBUG_PERSPECTIVE)
					&& page().findView(IDebugUIConstants.ID_DEBUG_VIEW) != null), "the Debug view in the Debug perspective");
		} finally {
			debugUi.setToDefault("org.eclipse.debug.ui.switch_to_perspective");
			// Puts back the default perspective settings for the launch type, so later launches do
			// not switch perspective.
			DebugUITools.setLaunchPerspective(type, ILaunchManager.DEBUG_MODE, IDebugUIConstants.PERSPECTIVE_DEFAULT);
			ui(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.ui.resourcePerspective", page().getWorkbenchWindow()));
		}
	}

	private static final String LAUNCH = "com.ti.ccstudio.debug.ui.commands.launchSelectedConfiguration",
			RESTART = "org.eclipse.debug.ui.commands.Restart";

	private static boolean enabled(String command) {
		// Command state is read on the UI thread through ui.
		return ui(() -> PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(command).isEnabled());
	}

	private static String load(CCSLaunch launch, ThreadDMContext core, String path) {
		// Wraps the single core in a container context and loads on it. Callers treat null as
		// success and otherwise get a message such as User Canceled.
		return new ContainerDMContext(launch.getApplicationDMContext(), new ThreadDMContext[] { core }).loadProgram(path);
	}

	private static long pc(ThreadDMContext core) {
		// A one-element array lets the callback set the result. The value is -1 if the callback
		// has not set it by the time requestEvaluation returns.
		long[] pc = { -1 };
		core.getTask().getExpressionEvaluator().requestEvaluation("PC", d -> pc[0] = d.getTargetData().toLongLong(), true);
		return pc[0];
	}

}
