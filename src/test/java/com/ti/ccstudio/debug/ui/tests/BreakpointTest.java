/*
 * Drives the debugger's breakpoint support through the running workbench: projects are made and
 * launched with the Fixture helpers, breakpoints are toggled as an editor's ruler would, and each
 * result is checked in the platform breakpoint manager, in each core's engine breakpoint manager
 * and in the rows of the Breakpoints view. Widget and page access goes through ui, whose result
 * the tests read, and anything that shows up later is awaited with waitFor and a description of
 * what is awaited. tearDown reuses DisassemblyTest's cleanup and then closes every editor without
 * saving.
 */
package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.internal.ui.breakpoint.utils.BreakpointUIUtils.*;
import static com.ti.ccstudio.debug.ui.tests.DisassemblyTest.*;
import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.internal.breakpoint.BreakpointTargetData;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.breakpoint.Messages;
import com.ti.ccstudio.debug.internal.breakpoint.utils.CCSBreakpointUtils;
import com.ti.ccstudio.debug.internal.ui.breakpoint.NewBpMenuException;
import com.ti.ccstudio.debug.internal.ui.breakpoint.actions.ToggleCCSBreakpointTarget;
import com.ti.ccstudio.debug.internal.ui.breakpoint.decorators.BreakpointLabelProvider;
import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos.DefaultPropertyInfo;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IBreakpointProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IDeclaration;
import org.eclipse.cdt.core.model.IFunctionDeclaration;
import org.eclipse.cdt.core.model.IVariableDeclaration;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.DisassemblyView;
import org.eclipse.cdt.internal.ui.editor.CEditor;
import org.eclipse.cdt.internal.ui.editor.asm.AsmTextEditor;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/** The debugger's breakpoints: toggling, the Breakpoints view's columns, attaching to cores, setting properties. */
public class BreakpointTest {
	/**
	 * The platform's single breakpoint manager; bps narrows it to this debugger's model, so
	 * breakpoints of other models are never counted.
	 */
	private static final IBreakpointManager BPS = DebugPlugin.getDefault().getBreakpointManager();

	@After
	public void tearDown() throws Exception {
		new DisassemblyTest().tearDown();
		ui(() -> page().closeAllEditors(false));
	}

	static ITextEditor open(IProject p, String path) {
		return ui(() -> (ITextEditor) IDE.openEditor(page(), p.getFile(path)));
	}

	/** Toggles a breakpoint at the line as the editor's ruler does, on the toggle target the platform picks. */
	static void toggle(ITextEditor ed, int line) {
		ui(() -> {
			// IDocument lines count from zero, so toggle(ed, 2) puts the breakpoint on the third
			// line, which is why the tests expect getLineNumber 3.
			ISelection sel = new TextSelection(ed.getDocumentProvider().getDocument(ed.getEditorInput()),
					ed.getDocumentProvider().getDocument(ed.getEditorInput()).getLineOffset(line), 0);
			// The manager picks the toggle target for this editor and selection, as the ruler
			// action does, so the test goes through the same choice.
			DebugUITools.getToggleBreakpointsTargetManager().getToggleBreakpointsTarget(ed, sel).toggleLineBreakpoints(ed,
					sel);
			return null;
		});
	}

	static boolean enabled(IWorkbenchPart part, ISelection sel) {
		// True when the debugger's target is among those enabled for the part and selection,
		// whether or not it is the one the platform would prefer.
		return ui(() -> DebugUITools.getToggleBreakpointsTargetManager().getEnabledToggleBreakpointsTargetIDs(part, sel)
				.contains(ToggleCCSBreakpointTarget.ID));
	}

	static CCSBreakpoint[] bps() {
		return Arrays.stream(BPS.getBreakpoints(CCSBreakpoint.MODEL_ID)).toArray(CCSBreakpoint[]::new);
	}

	static Tree breakpointsView() {
		return ui(() -> (Tree) ((IDebugView) page().showView(IDebugUIConstants.ID_BREAKPOINT_VIEW)).getViewer()
				.getControl());
	}

	/** Waits for the Breakpoints view to show a row of these column texts. */
	static void assertRow(String... texts) {
		Tree t = breakpointsView();
		// Each row is read column by column and must equal texts exactly and in column order; for
		// six columns texts needs six entries, and the check repeats until one row matches.
		waitFor(() -> ui(() -> {
			for (TreeItem i : t.getItems()) {
				String[] row = new String[t.getColumnCount()];
				for (int c = 0; c < row.length; c++)
					row[c] = i.getText(c);
				if (Arrays.equals(texts, row))
					return true;
			}
			return false;
		}), "the row " + Arrays.toString(texts));
	}

	@Test
	public void toggleInTheCEditorSetsABreakpointOnTheCurrentCoreAndTheBreakpointsViewShowsIt() throws Exception {
		IProject p = project("s1013toggle");
		CCSLaunch launch = debugLoaded(p, 1);
		ITextEditor ed = open(p, "main.c");
		assertTrue(ed instanceof CEditor);
		toggle(ed, 2);
		CCSBreakpoint bp = bps()[0];
		assertEquals(p.getFile("main.c"), bp.getMarker().getResource());
		assertEquals(3, bp.getLineNumber());
		// The breakpoint is attached to CORE1, and the engine of the launch's first core holds
		// exactly one breakpoint, enabled, at 0x100.
		assertEquals(CORE1, CCSBreakpointUtils.getAttachedThread(bp));
		com.ti.debug.engine.IBreakpoint[] onCore = cores(launch)[0].getTask().getBreakpointManager().getBreakpoints();
		assertEquals(1, onCore.length);
		assertEquals(0x100, onCore[0].getAddress());
		assertTrue(onCore[0].isEnabled());
		Tree t = breakpointsView();
		waitFor(() -> Arrays.asList("Identity", "Address", "Condition", "Skip Count", "Action", "Type")
				.equals(ui(() -> Arrays.stream(t.getColumns()).map(c -> c.getText()).toList())), "the columns");
		// The row as the six columns read it: identity with the line and core, the address as
		// eight hex digits, no condition, skip count 0, Remain Halted as action and an empty type.
		assertRow("main.c, line 3 [" + CORE1 + "]", "0x00000100", "", "0", "Remain Halted", "");
		// Toggling the same line again removes the breakpoint both from the workspace and from the
		// core.
		toggle(ed, 2);
		assertEquals(0, bps().length);
		assertEquals(0, cores(launch)[0].getTask().getBreakpointManager().getBreakpoints().length);
	}

	@Test
	public void columnsShowTheServersPropertiesOrTheirFallbacks() throws Exception {
		IProject p = project("s1013columns");
		CCSLaunch launch = debugLoaded(p, 1);
		ITextEditor ed = open(p, "main.c");
		toggle(ed, 2);
		CCSBreakpoint first = bps()[0];
		BreakpointTargetData data = first.getData();
		IBreakpointProperties props = data.bpDmc.getBreakpoint().getProperties();
		// Property names are paths; Debugger Response.Log File names the Log File entry under
		// Debugger Response, as the last test also checks.
		setPropertyValue(getProperty(props, "Condition"), "R0 == 5", data.threadDmc);
		setPropertyValue(getProperty(props, "Debugger Response.Log File"), "hits.log", data.threadDmc);
		data.bpDmc.getBreakpoint().setProperties(props);
		// The view reads the properties when it shows the breakpoint.
		ui(() -> {
			page().hideView(page().findView(IDebugUIConstants.ID_BREAKPOINT_VIEW));
			return null;
		});
		// Toggling again with the second core selected makes a second breakpoint on the same line,
		// attached to CORE2.
		select(launch, cores(launch)[1]);
		toggle(ed, 2);
		// Two breakpoints at 0x108 are added straight to the manager, one attached to CORE1 and
		// one to no core at all.
		for (String thread : new String[] { CORE1, null }) {
			Map<String, Object> a = new HashMap<>();
			a.put(CCSBreakpoint.ATTR_LOCATION, "0x108");
			a.put(IMarker.MESSAGE, "at 0x108");
			a.put(CCSBreakpoint.ATTR_THREAD, thread);
			BPS.addBreakpoint(new CCSBreakpoint(p, a));
		}
		// A log file is shown after the action in parentheses.
		assertRow("main.c, line 3 [" + CORE1 + "]", "0x00000100", "R0 == 5", "0", "Remain Halted (hits.log)", "");
		assertRow("main.c, line 3 [" + CORE2 + "]", "", "", "0", "Remain Halted", "");
		assertRow("0x00000108 [" + CORE1 + "]", "0x00000108", "", "0", "Remain Halted", "");
		// The breakpoint without a core shows its marker message as identity and the invalid
		// marker label in every other column.
		String none = Messages.Breakpoint__InvalidMarkerLabel;
		assertRow("at 0x108", none, none, none, none, none);
		// The label is whole however soon the caller looks at it.
		for (int i = 0; i < 300; i++)
			assertEquals("Remain Halted (hits.log)", BreakpointLabelProvider.getBreakpointLabel(first, "Action"));
	}

	@Test
	public void toggleTargetIsEnabledForDebuggerProjectsEditorsDeclarationsAndDisassembly() throws Exception {
		// q is created here directly rather than through project, and serves as the project that
		// is not the debugger's.
		IProject p = project("s1013dbg"), q = ResourcesPlugin.getWorkspace().getRoot().getProject("s1013other");
		if (!q.exists())
			q.create(null);
		q.open(null);
		file(p, "main.c", "int x;\n");
		file(p, "start.asm", "HALT\n");
		file(q, "main.c", "int x;\n");
		ISelection none = StructuredSelection.EMPTY;
		assertTrue(enabled(open(p, "main.c"), none));
		ITextEditor asm = open(p, "start.asm");
		assertTrue(asm instanceof AsmTextEditor);
		assertTrue(enabled(asm, none));
		ITextEditor other = open(q, "main.c");
		// A plain project's editor gets the debugger's target only after the project is given its
		// toggle factory.
		assertFalse(enabled(other, none));
		CDebugUtils.setToggleBreakpointFactory(q, ToggleCCSBreakpointTarget.ID);
		assertTrue(enabled(other, none));
		IWorkbenchPart explorer = showView(IPageLayout.ID_PROJECT_EXPLORER);
		ICProject cp = CoreModel.getDefault().getCModel().getCProject(p.getName());
		IFunctionDeclaration f = () -> cp;
		IVariableDeclaration v = () -> null;
		IDeclaration d = () -> cp;
		// In the explorer a selected function or variable declaration enables the target, a bare
		// declaration does not, and neither does a selection of two elements.
		assertTrue(enabled(explorer, new StructuredSelection(f)));
		assertTrue(enabled(explorer, new StructuredSelection(v)));
		assertFalse(enabled(explorer, new StructuredSelection(d)));
		assertFalse(enabled(explorer, new StructuredSelection(new Object[] { f, v })));
		CCSLaunch launch = debug(p);
		select(launch, cores(launch)[0]);
		// The Disassembly view has the target only while a debug context exists; after
		// terminateAll the test waits for it to go.
		IWorkbenchPart dis = showView(DisassemblyView.ID);
		assertTrue(enabled(dis, none));
		terminateAll();
		waitFor(() -> !enabled(dis, none), "no toggle target without a debug context");
	}

	@Test
	public void aFileOutsideTheProjectsGetsTheToggleTargetWhenAnyLaunchFindsItsSource() throws Exception {
		IProject p = project("s1013src");
		// The file lies in a folder under the workspace location that no project holds, so only a
		// launch's source lookup can find it.
		File outside = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "s1013outside/ext.c");
		outside.getParentFile().mkdirs();
		Files.writeString(outside.toPath(), "int x;\n");
		ITextEditor ed = ui(() -> (ITextEditor) IDE.openEditor(page(), outside.toURI(), "org.eclipse.cdt.ui.editor.CEditor", true));
		assertTrue(ed instanceof CEditor);
		org.eclipse.debug.core.ILaunchConfiguration[] configs = new org.eclipse.debug.core.ILaunchConfiguration[2];
		try {
			// The first launch looks up sources in the project only, the second in the whole workspace.
			for (int i = 0; i < 2; i++) {
				org.eclipse.debug.core.ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
						.getLaunchConfigurationType(CCSLaunchConfigWorkingCopy.TYPE_ID).newInstance(null, "s1013src" + i);
				wc.setAttribute(CCSLaunchConfigWorkingCopy.ATTR_PROJECT, i == 0 ? p.getName() : "");
				configs[i] = wc.doSave();
				// Checked after each save: with only the project-bound launch saved the target
				// stays off, and the second, workspace-wide launch turns it on.
				assertEquals(i == 1, enabled(ed, StructuredSelection.EMPTY));
			}
		} finally {
			// Saved configurations are deleted even when an assertion fails; a slot left null was
			// never saved.
			for (org.eclipse.debug.core.ILaunchConfiguration c : configs)
				if (c != null)
					c.delete();
		}
	}

	@Test
	public void aDebuggerProjectAddedToTheWorkspaceGetsTheToggleFactory() throws Exception {
		enabled(showView(IPageLayout.ID_PROJECT_EXPLORER), StructuredSelection.EMPTY);
		File dir = Files.createTempDirectory("s1013").toFile();
		new File(dir, ".settings").mkdir();
		// This settings file with an isa entry is all that sets the added project apart from
		// plain.
		Files.writeString(new File(dir, ".settings/com.ti.ccstudio.project.prefs").toPath(), "isa=TMS320C28XX\n");
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProject added = ws.getRoot().getProject("s1013added"), plain = ws.getRoot().getProject("s1013plain");
		IProjectDescription desc = ws.newProjectDescription(added.getName());
		desc.setLocation(new Path(dir.getPath()));
		// As importing an existing project does: its files come in by a refresh after it is added.
		ws.run(m -> {
			added.create(desc, null);
			// BACKGROUND_REFRESH opens the project before its files are read, so the toggle
			// factory can only be awaited, not checked at once.
			added.open(IResource.BACKGROUND_REFRESH, null);
			plain.create(null);
			plain.open(null);
		}, null);
		waitFor(() -> ToggleCCSBreakpointTarget.ID.equals(CDebugUtils.getToggleBreakpointFactory(added)),
				"the toggle factory of the added project");
		// plain has no such settings and so gets no toggle factory.
		assertNull(CDebugUtils.getToggleBreakpointFactory(plain));
	}

	@Test
	public void attachReplacesTheBreakpointWithOnePerCheckedCore() throws Exception {
		IProject p = project("s1013attach");
		CCSLaunch launch = debugLoaded(p, 2);
		toggle(open(p, "main.c"), 2);
		CCSBreakpoint original = bps()[0];
		Tree t = breakpointsView();
		// The view shows the breakpoint a little later than it exists; the selection takes once it shows.
		waitFor(() -> ui(() -> {
			((IDebugView) page().findView(IDebugUIConstants.ID_BREAKPOINT_VIEW)).getViewer()
					.setSelection(new StructuredSelection(original));
			return !page().getSelection().isEmpty();
		}), "the breakpoint's selection");
		// OK with no core checked leaves the breakpoint as it is.
		menu(t, "Attach to Debug Contexts");
		Shell none = shell("Attach to Debug Contexts");
		press(none, "OK");
		waitFor(none::isDisposed, "the dialog to close");
		assertTrue(BPS.isRegistered(original));
		assertEquals(1, bps().length);
		menu(t, "Attach to Debug Contexts");
		Shell s = shell("Attach to Debug Contexts");
		// The dialog lists the two cores in order, and each item is checked as its text is read,
		// so OK attaches the breakpoint to both.
		assertEquals(Arrays.asList(CORE1, CORE2), ui(() -> Arrays.stream(widgets(s, Tree.class).get(0).getItems()).map(i -> {
			i.setChecked(true);
			return i.getText();
		}).toList()));
		press(s, "OK");
		Set<String> threads = new HashSet<>();
		for (CCSBreakpoint bp : bps())
			threads.add(CCSBreakpointUtils.getAttachedThread(bp) + ":" + bp.getLineNumber());
		assertEquals(new HashSet<>(Arrays.asList(CORE1 + ":3", CORE2 + ":3")), threads);
		assertFalse(BPS.isRegistered(original));
		for (ThreadDMContext core : cores(launch))
			assertEquals(1, core.getTask().getBreakpointManager().getBreakpoints().length);
		select(launch, cores(launch)[1]);
		showView(DisassemblyView.ID);
		Object image = ui(() -> DebugUITools.getImage(IDebugUIConstants.IMG_OBJS_BREAKPOINT));
		// The view's cell at 0x00000100, column 0, must hold the very breakpoint image object from
		// the debug UI's registry.
		waitFor(() -> image == cell("0x00000100", 0), "the breakpoint of the second core in the Disassembly view");
	}

	@Test
	public void propertyCallsSetAndFindTheServersBreakpointProperties() throws Exception {
		CCSLaunch launch = debugLoaded(project("s1013props"), 1);
		ThreadDMContext core = cores(launch)[0];
		// The engine breakpoint is made directly, with no workspace breakpoint behind it.
		com.ti.debug.engine.IBreakpoint bp = core.getTask().getBreakpointManager().createBreakpoint(true);
		String[][] locations = { { "0x10C", "268" }, { "main.c:3", "256" }, { "counter:::main.c:5", "512" },
				{ "main", "256" } };
		for (String[] l : locations) {
			// Skip Count takes an expression that is evaluated, 2*3 being stored as 6, and a
			// property the breakpoint lacks, No Such, is passed over without an error.
			setDefaultPropertyValues(bp, new DefaultPropertyInfo[] { new DefaultPropertyInfo("Location", l[0]),
					new DefaultPropertyInfo("Skip Count", "2*3"), new DefaultPropertyInfo("No Such", "1") }, core);
			assertEquals(l[0], Long.parseLong(l[1]), bp.getAddress());
		}
		assertTrue(isBreakpointContainsProperty("Skip Count", "6", bp));
		// The match is on the stored text, so 0x6 does not count although it is the same number.
		assertFalse(isBreakpointContainsProperty("Skip Count", "0x6", bp));
		assertTrue(isBreakpointContainsProperty("Debugger Response.Action", "Remain Halted", bp));
		assertTrue(isBreakpointContainsProperty("Hardware Configuration.Type.Overflow", "false", bp));
		// A null value only asks whether the property exists.
		assertTrue(isBreakpointContainsProperty("Location", null, bp));
		assertFalse(isBreakpointContainsProperty("Debugger Response.Nothing", null, bp));
		assertEquals("Log File", getProperty(bp.getProperties(), "Debugger Response.Log File").getName());
		assertNull(getProperty(bp.getProperties(), "Debugger Response.Nothing"));
		try {
			// An expression the core cannot evaluate throws NewBpMenuException, whose message
			// names the expression.
			setPropertyValue(getProperty(bp.getProperties(), "Skip Count"), "nosuch + 1", core);
			fail("no error for an expression that cannot be evaluated");
		} catch (NewBpMenuException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch + 1"));
		}
		ui(() -> {
			page().hideView(page().findView(IDebugUIConstants.ID_BREAKPOINT_VIEW));
			openBreakpointsView();
			return null;
		});
		assertNotNull(ui(() -> page().findView(IDebugUIConstants.ID_BREAKPOINT_VIEW)));
		Shell parent = ui(() -> page().getWorkbenchWindow().getShell());
		// The message box is opened from a separate thread, leaving the test thread free to find
		// its shell and press OK.
		new Thread(() -> showMessageBox("Cannot set the breakpoint", parent)).start();
		Shell box = shell("Breakpoint Manager");
		assertTrue(ui(() -> widgets(box, org.eclipse.swt.widgets.Label.class).stream()
				.anyMatch(l -> l.getText().equals("Cannot set the breakpoint"))));
		press(box, "OK");
	}
}
