/*
 * Runs Test Connection on target.ccxml files written into fixture projects and checks the dialogs
 * it opens: a log of the diagnostic command for Verify, and a countdown or a failure for Identify.
 * Each UI test builds the XML with ccxml(), writes it with configured(), and starts the view's
 * menu action with testConnection(). It then finds the dialog's shell by title and reads its Text
 * through log(), which first waits for Close to be enabled. The UI tests also wait for TEMP, the
 * file the action writes, to be deleted. The last test calls the delegate's canVerifyConnection
 * and canIdentifyConnection directly, coded as two letters by can().
 */
package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.ui.internal.IProjectUIDelegate;
import com.ti.ccstudio.project.ui.internal.IProjectUIDelegate.IConnectionDiagnosticDelegate;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.junit.After;
import org.junit.Test;

/** Test Connection from the Target Configurations view: verify with a diagnostic command, identify an MSP430. */
public class TestConnectionTest {
	/**
	 * Fragments that ccxml() splices in: connection attributes, the property element, the board's
	 * device attribute and the cpu elements; passing "" for the property leaves out the diagnostic
	 * command, and "" for the device leaves the board with no device.
	 */
	private static final String SIM = "name=\"Simulator\" type=\"simulator\"",
			DIAG = "<property name=\"Diagnostic Command\" value=\"dbgjtag -S integrity\"/>",
			C28 = "device=\"TMS320F28379D\"", CPU_C28 = "<cpu name=\"CPU1\" isa=\"TMS320C28XX\" type=\"C28xx\"/>",
			MSP = "device=\"MSP430G2553\"", CPU_MSP = "<cpu name=\"CPU1\" isa=\"MSP430\" type=\"MSP430\"/>";
	/**
	 * The file the Test Connection action is expected to write under the workspace's .tempFiles
	 * folder; the tests wait for it to disappear, and one test blocks the folder so it cannot be
	 * written.
	 */
	private static final File TEMP = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(),
			".tempFiles/testIdentify.ccxml");

	/**
	 * Runs after every test, failing ones too, so dialogs and runs left open do not carry into the
	 * next test.
	 */
	@After
	public void tearDown() throws Exception {
		closeDialogs();
		terminateAll();
	}

	@Test
	public void verifyStreamsTheDiagnosticCommandsOutputAndRemovesTheTemporaryFile() throws Exception {
		// CPU2 has no isa attribute, which the diagnostic output reports as a warning; the Target
		// is still built from CPU1 alone.
		testConnection(configured("s14verify", ccxml(SIM, DIAG, C28, CPU_C28 + "<cpu name=\"CPU2\" type=\"C28xx\"/>")));
		Shell s = shell("Test Connection");
		String log = log(s);
		// log() has already waited for Close to be enabled, so the whole output is present before
		// the start and end markers are checked.
		assertTrue(log, log.startsWith("[Start of connection test]\nExecuting: dbgjtag -S integrity\nResult:\n"));
		// The process read the temporary file written from the connection and the board.
		assertTrue(log, log.contains("Checking target configuration testIdentify.ccxml\n"));
		assertTrue(log, log.contains("Property Diagnostic Command = dbgjtag -S integrity\nBoard: Board1, device TMS320F28379D"));
		assertTrue(log, log.contains("WARNING: CPU CPU2 has no ISA")); // its error stream
		assertTrue(log, log.contains("\nPASSED\n"));
		assertTrue(log, log.endsWith("[End of connection test]\n"));
		// The file is removed after the run finishes, not at once, so it is polled.
		waitFor(() -> !TEMP.exists(), "the temporary file to go");
		press(s, "Close");
		waitFor(s::isDisposed, "the dialog to close");
	}

	@Test
	public void verifyShowsWhyTheTemporaryFileCannotBeReadAndEnablesClose() throws Exception {
		File folder = TEMP.getParentFile();
		deleteAll(folder);
		// deleteAll clears the folder first; otherwise createNewFile returns false and the
		// assertion fails.
		assertTrue(folder.createNewFile()); // a file where the folder belongs: nothing can be written in it
		try {
			testConnection(configured("s14unwritable", ccxml(SIM, DIAG, C28, CPU_C28)));
			Shell s = shell("Test Connection");
			assertTrue(log(s), log(s).startsWith("Cannot read target configuration " + TEMP.getPath()));
			press(s, "Close");
			waitFor(s::isDisposed, "the dialog to close");
		} finally {
			// Removes the blocking file so that later tests can create the folder again.
			folder.delete();
		}
	}

	/**
	 * Deletes depth first. listFiles gives null for a plain file or a missing path, which is taken
	 * as no children; failed deletes are ignored.
	 */
	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		for (File child : children == null ? new File[0] : children)
			deleteAll(child);
		f.delete();
	}

	@Test
	public void identifyConnectsAndTheCountdownClosesTheDialog() throws Exception {
		// No diagnostic command and an MSP430 CPU, so the menu opens Identify rather than Verify.
		testConnection(configured("s14identify", ccxml(SIM, "", MSP, CPU_MSP)));
		Shell s = shell("Identify Connection");
		// The text is read on the UI thread and polled until the countdown shows exactly 12
		// seconds.
		waitFor(() -> ui(() -> text(s).equals("Connected. This dialog closes in 12 seconds.")), "the countdown");
		assertTrue(ui(() -> find(s, Button.class).isEnabled()));
		waitFor(s::isDisposed, "the countdown to close the dialog");
		waitFor(() -> !TEMP.exists(), "the temporary file to go");
		// find(null) lists every job; the test ends only when the countdown's job is gone, so that
		// job cannot touch the next test.
		waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().equals("Update DS Progress Dialog")),
				"the countdown to end");
	}

	@Test
	public void identifyShowsTheServersDialogAndThenTheFailure() throws Exception {
		// The USB connection does not answer, so an error dialog opens over the log dialog and
		// must be cancelled before the failure line is logged.
		testConnection(configured("s14fail", ccxml("name=\"MSP-FET\" type=\"usb\"", DIAG, MSP, CPU_MSP)));
		Shell s = shell("Identify Connection");
		press(shell("Error connecting to the target"), "Cancel");
		assertEquals("Connecting to the target...\nCannot connect to the target: MSP-FET (type usb) did not answer", log(s));
		press(s, "Close");
		waitFor(s::isDisposed, "the dialog to close");
		waitFor(() -> !TEMP.exists(), "the temporary file to go");
	}

	@Test
	public void verifyNeedsDiagnosticCommandAndNoMSP430IdentifyNeedsMSP430AndBothNeedDeviceAndConnection() throws Exception {
		// Takes the class of the first contribution to the extension point; the test fails if
		// there is none.
		IConnectionDiagnosticDelegate c = ((IProjectUIDelegate) Platform.getExtensionRegistry()
				.getConfigurationElementsFor(IProjectUIDelegate.EXTENSION_POINT)[0].createExecutableExtension("class"))
				.createConnectionDiagnosticDelegate(null);
		IProject p = Fixture.project("s14can");
		SetupItem k = connection(p, ccxml(SIM, DIAG, C28, CPU_C28));
		Target t = target(k);
		// Each result is two letters: "v" or "-" for verify, then "i" or "-" for identify.
		assertEquals("v-", can(c, t, k));
		assertEquals("--", can(c, t, null));
		assertEquals("--", can(c, null, k));
		// The same board, but with a file name that does not exist.
		assertEquals("--", can(c, t, new SetupItem(k.fileName + ".gone", k.component))); // unreadable file
		k = connection(p, ccxml(SIM, "", C28, CPU_C28)); // no diagnostic command
		assertEquals("--", can(c, target(k), k));
		k = connection(p, ccxml(SIM, DIAG, MSP, CPU_MSP));
		t = target(k);
		assertEquals("-i", can(c, t, k)); // an MSP430 is identified, even with a diagnostic command
		assertEquals("--", can(c, t, null));
		k = connection(p, ccxml(SIM, DIAG, "", CPU_MSP)); // the board names no device
		assertEquals("--", can(c, target(k), k));
		k = connection(p, ccxml(SIM, DIAG, "", CPU_C28));
		assertEquals("--", can(c, target(k), k));
		// Target reads the isa of the first CPU only; that CPU has none, so no Device is made even
		// though the second CPU names MSP430.
		k = connection(p, ccxml(SIM, DIAG, MSP, "<cpu name=\"CPU1\" type=\"MSP430\"/>" + CPU_MSP)); // no device: no ISA
		assertEquals("--", can(c, target(k), k));
	}

	/**
	 * Builds one configuration "T" with one connection and one board "Board1". For example,
	 * ccxml(SIM, "", MSP, CPU_MSP) gives a simulator connection whose board has device MSP430G2553
	 * and one MSP430 CPU.
	 */
	private static String ccxml(String connection, String property, String device, String cpus) {
		return "<configurations><configuration name=\"T\"><connection " + connection + ">" + property + "<board name=\"Board1\" "
				+ device + ">" + cpus + "</board></connection></configuration></configurations>";
	}

	/**
	 * Each test uses its own project name, so the target.ccxml files do not collide.
	 */
	private static IProject configured(String name, String ccxml) throws Exception {
		IProject p = Fixture.project(name);
		file(p, "target.ccxml", ccxml);
		return p;
	}

	/** Writes the file and gives its first connection, as the view does. */
	private static SetupItem connection(IProject p, String ccxml) throws Exception {
		// SystemSetupWriter is given the absolute file system path, not the workspace path.
		String path = file(p, "target.ccxml", ccxml).getLocation().toOSString();
		return new SetupItem(path, SystemSetupWriter.getInstance().getSystemSetupRootComponent(path).getChildren().get(0));
	}

	private static Target target(SetupItem connection) {
		// The connection's first child is the one board that ccxml() writes.
		return new Target(new SetupItem(connection.fileName, connection.component.getChildren().get(0)));
	}

	private static String can(IConnectionDiagnosticDelegate c, Target t, SetupItem connection) {
		return (c.canVerifyConnection(t, connection) ? "v" : "-") + (c.canIdentifyConnection(t, connection) ? "i" : "-");
	}

	/** Selects the project's target.ccxml in the Target Configurations view and runs Test Connection from its menu. */
	private static void testConnection(IProject p) {
		IViewPart view = showView("com.ti.ccstudio.system.setup.ui.TargetConfigurationsView");
		selectConfiguration(view, p.getFile("target.ccxml"));
		ui(() -> {
			Menu menu = ((Viewer) view.getSite().getSelectionProvider()).getControl().getMenu();
			// Sending Show lets the menu build its contributed items; Hide afterwards closes it
			// again.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems())
				if (item.getText().equals("Test Connection")) {
					// The action must already be enabled for this selection.
					assertTrue(item.isEnabled());
					// The dialog is modal: run it after this returns, as a click would.
					Display.getCurrent().asyncExec(((ActionContributionItem) item.getData()).getAction()::run);
				}
			menu.notifyListeners(SWT.Hide, new Event());
			// ui() takes a lambda that returns a value, so null is returned here.
			return null;
		});
	}

	/** The log dialog's text once its Close button is enabled. */
	private static String log(Shell s) {
		// Close becomes enabled only once the run has finished writing to the log.
		waitFor(() -> ui(() -> find(s, Button.class).isEnabled()), "Close to be enabled");
		return ui(() -> text(s));
	}

	private static String text(Shell s) {
		return find(s, Text.class).getText();
	}

	/**
	 * Searches depth first and returns the first match in child order, or null; callers use the
	 * result at once, so a missing control fails with a NullPointerException.
	 */
	private static <T extends Control> T find(Composite c, Class<T> type) {
		for (Control child : c.getChildren()) {
			// A child that matches is returned before its own children are searched.
			T found = type.isInstance(child) ? type.cast(child) : child instanceof Composite ? find((Composite) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
