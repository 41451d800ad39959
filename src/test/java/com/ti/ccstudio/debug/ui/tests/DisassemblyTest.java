/*
 * Drives the Disassembly view through the workbench UI much as a user would. Each test starts a
 * session with Fixture, loads app.out into one or more cores, and finds the view's table by its
 * columns. It selects lines by address, opens context-menu items, fills in dialogs and presses
 * their buttons, then reads the results back from table cells. Widget access runs on the UI thread
 * through ui, and results are polled with waitFor because the view refreshes asynchronously.
 * tearDown undoes dialogs, views, breakpoints and sessions, so each test starts from the same
 * state.
 */
package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import java.util.List;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.DisassemblyView;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IBreakpointLocationProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.After;
import org.junit.Test;

/** The Disassembly view: Patch Assembly, Disassembly Style and the debugger's breakpoints shown in it. */
public class DisassemblyTest {
	static final String STYLE = CCSDebugUIMessages.Disassembly_style_dialog_title;

	@After
	public void tearDown() throws Exception {
		// Dialogs are closed first, so a dialog left open by a failing test does not carry over
		// into the next one.
		closeDialogs();
		ui(() -> {
			for (String id : new String[] { DisassemblyView.ID, IDebugUIConstants.ID_BREAKPOINT_VIEW })
				page().hideView(page().findView(id));
			return null;
		});
		// Deleting every breakpoint, markers included, lets the next test count only its own
		// breakpoints; the breakpoint test expects exactly 2.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
				DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);
		terminateAll();
	}

	/** A debug session on a new project (with main.c) whose first cores have app.out loaded; the first core selected. */
	static CCSLaunch debugLoaded(IProject p, int loaded) throws Exception {
		file(p, "main.c", "int main(void)\n{\n    int a = 5;\n    return a;\n}\n");
		CCSLaunch launch = debug(p);
		for (int i = 0; i < loaded; i++) {
			// The load callback fills error[0] when the load ends, which ends the wait; the
			// assertion then requires that message to be empty.
			String[] error = new String[1];
			cores(launch)[i].getTask().getSymbolManager()
					.requestProgramLoad(p.getFile("app.out").getLocation().toOSString(), e -> error[0] = e);
			waitFor(() -> error[0] != null, "the program load");
			assertEquals("", error[0]);
		}
		// Selecting the first core gives the Disassembly view a context to show.
		select(launch, cores(launch)[0]);
		return launch;
	}


	/** The Disassembly view's table of instructions. */
	static Table table() {
		return ui(() -> {
			// Column 1 holds the address, 2 the bytes and 4 the instruction, as the tests read
			// them.
			for (Table t : widgets(page().getWorkbenchWindow().getShell(), Table.class))
				if (t.getColumnCount() == 5 && "Instruction".equals(t.getColumn(4).getText()))
					return t;
			return null;
		});
	}

	/** The text of the column (or for column 0, the image) of the line at the address, once the view shows it. */
	static Object cell(String address, int column) {
		Object[] cell = new Object[1];
		waitFor(() -> ui(() -> {
			for (TableItem i : table().getItems())
				if (i.getText(1).equals(address))
					cell[0] = column == 0 ? i.getImage(0) : i.getText(column);
			// For column 0 one pass is enough, so a null result means the line has no image; the
			// other columns wait until the address's row shows.
			return cell[0] != null || column == 0;
		}), address + " in the Disassembly view");
		return cell[0];
	}

	static void selectLine(String address) {
		// Waits for the row to exist before selecting it.
		cell(address, 1);
		ui(() -> {
			Table t = table();
			for (int i = 0; i < t.getItemCount(); i++)
				if (t.getItem(i).getText(1).equals(address))
					t.setSelection(i);
			return null;
		});
	}

	/** Shows the control's context menu and chooses the item, as a right click does. */
	static void menu(Control c, String label) {
		ui(() -> {
			Menu m = c.getMenu();
			// Sending Show lets the menu's listeners fill in its items before they are searched.
			m.notifyListeners(SWT.Show, new Event());
			for (MenuItem i : m.getItems())
				if (i.getText().startsWith(label)) {
					// The selection is posted, so this ui call returns before any dialog the item
					// opens waits for input; Hide comes first, as it does when a real menu closes.
					Display.getCurrent().asyncExec(() -> {
						m.notifyListeners(SWT.Hide, new Event());
						i.notifyListeners(SWT.Selection, new Event());
					});
					return null;
				}
			throw new AssertionError("no menu item " + label);
		});
	}

	static void set(Shell s, int text, String value) {
		ui(() -> {
			// Text fields are counted in tree order; in Patch Assembly, 0 is the address and 1 the
			// instruction.
			widgets(s, Text.class).get(text).setText(value);
			return null;
		});
	}

	static String status(Shell s) {
		return ui(() -> {
			List<Label> labels = widgets(s, Label.class);
			// The last label in tree order is read as the dialog's status message.
			return labels.get(labels.size() - 1).getText();
		});
	}

	@Test
	public void patchAssemblyFromTheContextMenuPatchesTheSelectedLine() throws Exception {
		debugLoaded(project("s1013patch"), 1);
		showView(DisassemblyView.ID);
		selectLine("0x00000104");
		menu(table(), "Patch Assembly");
		Shell s = shell("Patch Assembly");
		// The dialog's address comes from the selected line.
		assertEquals("0x00000104", ui(() -> widgets(s, Text.class).get(0).getText()));
		set(s, 1, "MOV R1, #0x7");
		press(s, "Apply");
		assertEquals("", status(s));
		assertEquals("MOV R1, #0x7", cell("0x00000104", 4));
		assertEquals("01 01 07 00", cell("0x00000104", 2));
	}

	@Test
	public void patchAssemblyStartsAtZeroWithoutSelectionAndReportsBadAddressesAndTargetErrors() throws Exception {
		debugLoaded(project("s1013patchErr"), 1);
		showView(DisassemblyView.ID);
		execute("com.ti.ccstudio.debug.ui.commands.patchAssembly");
		Shell s = shell("Patch Assembly");
		// With no line selected, the address starts at zero.
		assertEquals("0x00000000", ui(() -> widgets(s, Text.class).get(0).getText()));
		set(s, 0, "0x10g");
		set(s, 1, "MOV R1, #0x7");
		press(s, "Apply");
		assertEquals(CCSDebugUIMessages.PatchAssembly_invalid_address, status(s));
		set(s, 0, "260");
		set(s, 1, "FOO R1");
		press(s, "Apply");
		assertEquals("Unknown instruction 'FOO'", status(s));
		assertEquals("MOV R1, #0x3", cell("0x00000104", 4));
	}

	@Test
	public void disassemblyStyleLoadsTheEditedPropertiesIntoTheCoreOnOkOnly() throws Exception {
		debugLoaded(project("s1013style"), 1);
		showView(DisassemblyView.ID);
		// Both passes pick the second style entry, but only OK should apply it; the table and the
		// reopened dialog then show lower case.
		for (String button : new String[] { "Cancel", "OK" }) {
			menu(table(), "Disassembly Style");
			Shell s = shell(STYLE);
			assertEquals("Upper", ui(() -> widgets(s, Combo.class).get(0).getText()));
			ui(() -> {
				Combo c = widgets(s, Combo.class).get(0);
				c.select(1);
				// Combo.select sends no event by itself, so Modify is sent explicitly to let the
				// dialog see the change.
				c.notifyListeners(SWT.Modify, new Event());
				return null;
			});
			press(s, button);
		}
		waitFor(() -> "mov r1, #0x3".equals(cell("0x00000104", 4)), "lower case mnemonics");
		menu(table(), "Disassembly Style");
		Shell s = shell(STYLE);
		assertEquals("Lower", ui(() -> widgets(s, Combo.class).get(0).getText()));
		press(s, "Cancel");
	}

	@Test
	public void aBreakpointShowsAtItsAddressOnlyForTheCoreItIsAttachedTo() throws Exception {
		CCSLaunch launch = debugLoaded(project("s1013bpview"), 2);
		IViewPart view = showView(DisassemblyView.ID);
		for (String address : new String[] { "0x00000108", "0x0000010C" }) {
			selectLine(address);
			ui(() -> {
				ISelection sel = view.getSite().getSelectionProvider().getSelection();
				DebugUITools.getToggleBreakpointsTargetManager().getToggleBreakpointsTarget((IWorkbenchPart) view, sel)
						.toggleLineBreakpoints(view, sel);
				return null;
			});
		}
		IBreakpoint[] bps = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CCSBreakpoint.MODEL_ID);
		assertEquals(2, bps.length);
		// Both breakpoints must adapt to the same location provider instance.
		assertTrue(ui(() -> Adapters.adapt(bps[0], IBreakpointLocationProvider.class) == Adapters.adapt(bps[1],
				IBreakpointLocationProvider.class)));
		Object image = ui(() -> DebugUITools.getImage(IDebugUIConstants.IMG_OBJS_BREAKPOINT));
		// The image is compared by identity with the shared debug UI breakpoint image.
		waitFor(() -> image == cell("0x00000108", 0), "the breakpoint in the Disassembly view");
		assertNull(cell("0x00000104", 0));
		select(launch, cores(launch)[1]);
		// Switching cores is confirmed when the view's description names CORE2; only then is it
		// checked that the first core's breakpoint is gone.
		waitFor(() -> CORE2.equals(ui(((DisassemblyView) view)::getContentDescription)), "the second core");
		assertNull(cell("0x00000108", 0));
	}
}
