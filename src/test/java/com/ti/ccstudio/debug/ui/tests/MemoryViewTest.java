/*
 * Tests the debugger's memory rendering in the Memory view on a debug session of project mem11.
 * setUp writes bytes 1 to 16 at 0x100 on the first core and adds a rendering of that address. Each
 * test then works through the rendering's context menu, the memory commands and their dialogs or
 * wizards. It checks target memory, cell texts, the clipboard, written files and the launch
 * configuration. Menu clicks, commands and button presses are posted to the UI thread, so any
 * dialog they open never blocks the test, which finds the dialog by its title and waits for the
 * result.
 */
package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.memoryserver.MemoryBlockRetrieval;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.memoryView.MemoryViewManager;
import com.ti.ccstudio.debug.ui.memoryView.TIMemoryUIUtil;
import com.ti.ccstudio.debug.ui.memoryView.dialogs.LoadSaveMemoryWizard.LoadSaveMemoryOperationParameters;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRendering;
import com.ti.ccstudio.debug.ui.memoryView.rendering.MemoryRenderingControl;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IMemoryAccess;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Memory view with the debugger's rendering: load, save, fill, copy, print, copy to memory, views, reference buffer, rename, formats. */
public class MemoryViewTest {
	/**
	 * The prefix of the Load, Save and Fill Memory command ids.
	 */
	private static final String CMD = "com.ti.ccstudio.debug.ui.memory.";
	private IProject p;
	private CCSLaunch l;
	private ThreadDMContext core;
	private IMemoryAccess mem;
	/**
	 * The rendering under test. Tests that reopen the view or switch core assign a new one.
	 */
	private MemoryRendering r;

	/** A session on the first core, with 01..10 at 0x100 and the Memory view showing 0x100 in 32-bit hex. */
	@Before
	public void setUp() throws Exception {
		p = project("mem11");
		l = debug(p);
		ILaunchConfigurationWorkingCopy wc = l.getLaunchConfiguration().getWorkingCopy();
		// The stored display formats are removed, so each test starts from the default 32-bit hex.
		wc.removeAttribute(MemoryViewManager.DEFAULT_DISPLAY_FORMAT_ID);
		wc.doSave();
		core = cores(l)[0];
		mem = core.getTask().getMemoryAccess();
		// Bytes 1 to 16 at 0x100 give every 4-byte cell a distinct value.
		mem.writeMemory(0, 0x100, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		r = render(core, "0x100");
	}

	@After
	public void tearDown() throws Exception {
		closeDialogs();
		terminateAll();
	}

	@Test
	public void theRenderingShowsTheCoresMemoryAndFollowsItsChanges() {
		assertEquals(TIMemoryUIUtil.MEMORY_RENDERING_ID, r.getRenderingId());
		// The first cell shows bytes 01 02 03 04 as 04030201: the byte at the lowest address is
		// the least significant.
		assertEquals("04030201", cell(0x100));
		assertTrue(ui(r::getLabel).endsWith("[Virtual]"));
		assertThrows(AssertionError.class, () -> render(core, "nosuch"));
		// Writing EF BE over the first two bytes turns the cell into 0403BEEF once the rendering
		// refreshes.
		mem.writeMemory(0, 0x100, new byte[] { (byte) 0xEF, (byte) 0xBE });
		waitFor(() -> "0403BEEF".equals(cell(0x100)), "the new value");
	}

	@Test
	public void saveThenLoadGivesTheMemoryBackForEachFileType() throws Exception {
		byte[] want = mem.readMemory(0, 0x100, 16);
		// Save type i pairs with load type loadType[i]. The load list has an extra type at index
		// 3, the Intel HEX used below, so the later types are one higher.
		int[] loadType = { 0, 1, 2, 4 };
		for (int i = 0; i < 4; i++) {
			// Names are resolved against the workspace root, where the saved-to message says the
			// files go.
			File f = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "mem11." + i);
			f.delete();
			Shell s = wizard("save", "Save Memory", i, "mem11." + i, "0x100", "0x10");
			waitFor(() -> ui(s::isDisposed), "the wizard to close");
			push(message("Save Memory", "Memory was saved to " + f.getPath()), "OK");
			waitFor(() -> f.length() > 0, "the file");
			if (i == 1)
				assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Arrays.copyOf(java.nio.file.Files.readAllBytes(f.toPath()), 4));
			// Memory is zeroed before each load, so a match proves that the load wrote it.
			mem.writeMemory(0, 0x100, new byte[16]);
			wizard("load", "Load Memory", loadType[i], f.getPath(), "0x100", "");
			waitFor(() -> Arrays.equals(want, mem.readMemory(0, 0x100, 16)), "the memory loaded back from " + f);
		}
		File hex = new File(p.getLocation().toFile(), "h.hex");
		java.nio.file.Files.writeString(hex.toPath(), ":04020000AABBCCDDEC\n:00000001FF\n");
		// The HEX file carries its own addresses, so address and length are left empty; its data
		// must land at 0x200.
		wizard("load", "Load Memory", 3, hex.getPath(), "", "");
		waitFor(() -> Arrays.equals(new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD }, mem.readMemory(0, 0x200, 4)), "the Intel HEX file");
	}

	@Test
	public void failedOperationsShowTheirErrorDialogsAndABadAddressKeepsTheWizardOpen() throws Exception {
		wizard("load", "Load Memory", 0, "/nonexistent/m.dat", "0x100", "");
		push(message("Error", "Load Memory failed: Cannot open file /nonexistent/m.dat"), "OK");
		wizard("save", "Save Memory", 0, "/nonexistent/m.dat", "0x100", "4");
		push(message("Error", "Save Memory failed: "), "OK");
		// Fill is called directly with page 7, which the core does not have, to reach its error
		// dialog.
		LoadSaveMemoryOperationParameters data = new LoadSaveMemoryOperationParameters();
		data.setAddressList(new String[] { "100" });
		data.setDataSizeList(new String[] { "4" });
		data.setMemoryPageNumber(7);
		data.setDspValueType(IDspValue.Type.UINT);
		TIMemoryUIUtil.fillMemory(core, data);
		push(message("Error", "Fill Memory failed: Invalid memory page 7"), "OK");
		Shell s = wizard("save", "Save Memory", 0, "m.dat", "nosuch", "4");
		// The shell's data is its WizardDialog. A bad address shows as the current page's error
		// message while the wizard stays open.
		waitFor(() -> ui(() -> ((IDialogPage) ((WizardDialog) s.getData()).getCurrentPage()).getErrorMessage()) != null, "the error");
		assertTrue(ui(() -> s.isVisible()));
	}

	@Test
	public void fillMemoryWritesTheValueOverTheRangeInTheChosenSize() {
		command("fill");
		Shell s = shell("Fill Memory");
		enter(s, "0x200", "5", "0xAB");
		// The Fill dialog's second combo picks the element size.
		ui(() -> choose((Combo) widgets(s, Combo.class).get(1), "16 bit unsigned integer"));
		push(s, "OK");
		byte x = (byte) 0xAB;
		waitFor(() -> Arrays.equals(new byte[] { x, 0, x, 0, x, 0 }, mem.readMemory(0, 0x200, 6)), "the fill");
		command("fill");
		Shell t = shell("Fill Memory");
		enter(t, "0x200", "5", "-1");
		push(t, "OK");
		// -1 sets the bytes at 0x200 to 0x204 to FF and leaves 0x205 at zero, so a size of 5
		// covers five bytes.
		waitFor(() -> Arrays.equals(new byte[] { -1, -1, -1, -1, -1, 0 }, mem.readMemory(0, 0x200, 6)), "the fill of -1");
	}

	@Test
	public void theFillDialogRefusesBadInputAndStaysOpen() {
		command("fill");
		Shell s = shell("Fill Memory");
		// Each row holds location, size, value and the expected error text. 0xFFFFFFF0 plus 0x11
		// bytes ends past 0xFFFFFFFF and is refused as an invalid range.
		String[][] bad = { { " ", "4", "1", "Location is not entered." }, { "nosuch", "4", "1", "Invalid location: nosuch" },
				{ "0x200", "0", "1", "Size must be bigger than zero." }, { "0xFFFFFFF0", "0x11", "1", "Invalid address range." },
				{ "0x200", "4", "nosuch", "Data Value is invalid." } };
		for (String[] b : bad) {
			enter(s, b[0], b[1], b[2]);
			push(s, "OK");
			push(message("Error", b[3]), "OK");
		}
		push(s, "Cancel");
		// None of the refused inputs wrote anything.
		assertArrayEquals(new byte[4], mem.readMemory(0, 0x200, 4));
	}

	@Test
	public void copyPutsTheVisibleCellsOrTheSelectionOnTheClipboard() {
		click("Copy", "Visible Cells with Address");
		// Each row starts with its address and holds four tab-separated cells.
		waitFor(() -> clipboard().startsWith("00000100\t04030201\t08070605\t0C0B0A09\t100F0E0D\n00000110\t00000000\t"), "the cells");
		// Selecting from 0x104 to 0x10C covers the cells at 0x104 and 0x108, which are copied
		// without addresses.
		selectCells(0x104, 0x10C);
		click("Copy", "Current Selection");
		waitFor(() -> clipboard().equals("08070605\t0C0B0A09"), "the selection");
		// A selection at 0x10000, away from the cells set up, leaves nothing to copy.
		selectCells(0x10000, 0x10004);
		click("Copy", "Current Selection");
		push(message("Error", "There is nothing to copy."), "OK");
	}

	@Test
	public void printPrintsTheVisibleCells() {
		// The print output is expected as output.pdf in the working directory.
		File out = new File(System.getProperty("user.dir"), "output.pdf");
		out.delete();
		click("Print", "Visible Cells");
		// Polls up to 100 times at 500 ms, about 50 seconds in all. Every fourth poll posts Down
		// and then Enter as key events to answer the open print dialog.
		for (int i = 0; i < 100 && out.length() == 0; i++) {
			sleep(500);
			if (i % 4 == 3)
				for (int key : new int[] { SWT.ARROW_DOWN, SWT.CR })
					ui(() -> {
						Event e = new Event();
						e.type = SWT.KeyDown;
						e.keyCode = key;
						Display.getDefault().post(e);
						e.type = SWT.KeyUp;
						return Display.getDefault().post(e);
					});
		}
		assertTrue(out.length() > 0);
		out.delete();
	}

	@Test
	public void copyToMemoryWritesTheSelectionToTheAddressEntered() {
		selectCells(0x104, 0x10C);
		click("Copy to Memory", "Current Selection");
		Shell s = shell("Copy to Memory");
		enter(s, "nosuch");
		push(s, "OK");
		push(message("Error", "Invalid location: nosuch"), "OK");
		enter(s, "0x300");
		push(s, "OK");
		// The two selected cells, the eight bytes 05 to 0C, are written at 0x300, and the ninth
		// byte stays zero.
		waitFor(() -> Arrays.equals(new byte[] { 5, 6, 7, 8, 9, 10, 11, 12, 0 }, mem.readMemory(0, 0x300, 9)), "the copy");
		selectCells(0x10000, 0x10004);
		click("Copy to Memory", "Current Selection");
		push(message("Error", "There is nothing to copy to memory."), "OK");
	}

	@Test
	public void theViewItemsSwitchTheRenderingToTheirView() {
		// Virtual is the checked view at the start.
		assertEquals("true,false", checked());
		click("Show Physical Memory");
		waitFor(() -> ui(r::getLabel).endsWith("[Physical]"), "the physical view");
		assertEquals("false,true", checked());
		// The view items act as radio items: clicking the checked one again keeps the physical
		// view.
		click("Show Physical Memory");
		assertTrue(ui(r::getLabel).endsWith("[Physical]"));
	}

	@Test
	public void theReferenceBufferIsKeptForTheCoreAndMarksTheCellsThatDiffer() {
		click("Configure Reference Buffer...");
		Shell s = shell("Configure Reference Buffer");
		// The fields are start and end. Negative values, a reversed range and then 0x100 to 0x10F
		// are tried in turn.
		enter(s, "-2", "-1");
		push(s, "OK");
		push(message("Error", "must be bigger than zero"), "OK");
		enter(s, "0x10F", "0x100");
		push(s, "OK");
		push(message("Error", "Invalid address range."), "OK");
		enter(s, "0x100", "0x10F");
		push(s, "OK");
		waitFor(() -> ui(s::isDisposed), "the dialog to close");
		click("Configure Reference Buffer...");
		Shell again = shell("Configure Reference Buffer");
		// The dialog reopens with the range just stored.
		assertEquals("0x100,0x10F", ui(() -> widgets(again, Text.class).get(0).getText() + "," + widgets(again, Text.class).get(1).getText()));
		push(again, "Cancel");
		mem.writeMemory(0, 0x106, new byte[] { 0x55 });
		// 0x106 lies in the cell at 0x104, so that cell now differs from the reference buffer
		// while its neighbours do not.
		waitFor(() -> changed(0x104), "the changed cell");
		assertFalse(changed(0x100) || changed(0x108));
		mem.writeMemory(0, 0x110, new byte[] { 0x55 });
		// The buffer belongs to the first core, so the second core has no reference byte at 0x106.
		assertNull(MemoryBlockRetrieval.getRetrieval(cores(l)[1]).getReferenceByte(0, BigInteger.valueOf(0x106), 0));
		waitFor(() -> "00000055".equals(cell(0x110)), "the new value");
		// 0x110 is past the buffer's end at 0x10F, so its new value is not marked.
		assertFalse(changed(0x110));
	}

	@Test
	public void renameSetsTheTabsLabel() {
		click("Rename Tab...");
		Shell s = shell("Rename Memory Tab");
		// The rename dialog starts with the rendering's unique ID.
		assertEquals(r.getUniqueID(), ui(() -> ((Text) widgets(s, Text.class).get(0)).getText()));
		enter(s, "Stack");
		push(s, "OK");
		waitFor(() -> ui(() -> {
			// The new label is searched for in every tab folder of the view's shell.
			for (CTabFolder f : widgets((Composite) view().getSite().getShell(), CTabFolder.class))
				for (CTabItem i : f.getItems())
					if ("Stack".equals(i.getText()))
						return true;
			return false;
		}), "the tab's label");
	}

	@Test
	public void theDisplayFormatIsKeptForTheCoreAndPageAndInTheLaunchConfiguration() throws Exception {
		click("Display Format", "16-Bit Hex");
		waitFor(() -> "0201".equals(cell(0x100)), "16-bit cells");
		// The format is stored per core and memory page, under the key core, SEPARATOR, page 0.
		assertEquals(Map.of(CORE1 + MemoryViewManager.SEPARATOR + "0", "HEX_16"),
				l.getLaunchConfiguration().getAttribute(MemoryViewManager.DEFAULT_DISPLAY_FORMAT_ID, Map.of()));
		ui(() -> {
			page().hideView(view());
			return null;
		});
		r = render(core, "0x100");
		assertEquals("0201", cell(0x100));
		// Another page at the same address keeps the default 32-bit format and shows its own
		// zeroed contents.
		r = render(core, "Data:0x100");
		assertEquals("00000000", cell(0x100));
		// The second core also keeps the default format.
		r = render(cores(l)[1], "0x100");
		assertEquals("00000000", cell(0x100));
		terminateAll();
		ILaunchConfigurationWorkingCopy wc = l.getLaunchConfiguration().getWorkingCopy();
		// The next session reads the stored formats for both cores: 8-bit hex for the first core
		// shows the cell as 00.
		wc.setAttribute(MemoryViewManager.DEFAULT_DISPLAY_FORMAT_ID,
				Map.of(CORE1 + MemoryViewManager.SEPARATOR + "0", "HEX_8", CORE2 + MemoryViewManager.SEPARATOR + "0", "HEX_16"));
		wc.doSave();
		l = debug(p);
		core = cores(l)[0];
		r = render(core, "0x100");
		assertEquals("00", cell(0x100));
		// Another session ends and clears the cached formats; a format set then keeps the stored ones of other cores
		DsfSession.endSession(DsfSession.startSession(new DsfExecutor("other"), "other"));
		click("Display Format", "32-Bit Hex");
		waitFor(() -> "00000000".equals(cell(0x100)), "32-bit cells");
		// Only the first core's entry changes; the second core's stored HEX_16 is kept.
		assertEquals(Map.of(CORE1 + MemoryViewManager.SEPARATOR + "0", "HEX_32", CORE2 + MemoryViewManager.SEPARATOR + "0", "HEX_16"),
				l.getLaunchConfiguration().getAttribute(MemoryViewManager.DEFAULT_DISPLAY_FORMAT_ID, Map.of()));
	}

	/** Adds a monitor of the expression on the core and the view's rendering of it, as the Memory view's Add does. */
	private MemoryRendering render(ThreadDMContext t, String expression) throws Exception {
		// The core is selected first, because the memory block is made from the current debug
		// context.
		select(l, t);
		MemoryRendering x = ui(() -> {
			IMemoryBlockExtension block = ((IMemoryBlockRetrievalExtension) DebugUITools.getDebugContext()
					.getAdapter(IMemoryBlockRetrieval.class)).getExtendedMemoryBlock(expression, DebugUITools.getDebugContext());
			IMemoryRenderingSite site = (IMemoryRenderingSite) page().showView(IDebugUIConstants.ID_MEMORY_VIEW);
			DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(new IMemoryBlock[] { block });
			IMemoryRendering m = DebugUITools.getMemoryRenderingManager().getPrimaryRenderingType(block).createRendering();
			IMemoryRenderingContainer c = site.getContainer(IDebugUIConstants.ID_RENDERING_VIEW_PANE_1);
			// The rendering is initialized with its container and block before it is added to the
			// container.
			m.init(c, block);
			c.addMemoryRendering(m);
			return (MemoryRendering) m;
		});
		// The control appears later, so this waits until it exists.
		waitFor(() -> ui(() -> x.getControl() != null), "the rendering's control");
		return x;
	}

	private static org.eclipse.ui.IViewPart view() {
		return page().findView(IDebugUIConstants.ID_MEMORY_VIEW);
	}

	private MemoryRenderingControl control() {
		return (MemoryRenderingControl) r.getControl();
	}

	/** The text of the cell at the address, as the rendering shows it. */
	private String cell(long address) {
		return ui(() -> control().getMemoryDataValue(BigInteger.valueOf(address)));
	}

	private boolean changed(long address) {
		// True when the byte at the address differs from the reference buffer.
		return ui(() -> control().getBytes(BigInteger.valueOf(address), 1)[0].isChanged());
	}

	private void selectCells(long from, long last) {
		ui(() -> {
			// Start and end each take a cell address and a neighbour: from + 4 with from, and last
			// with last - 4. For 0x104 and 0x10C this selects the cells at 0x104 and 0x108.
			control().getSelection().setStart(BigInteger.valueOf(from + 4), BigInteger.valueOf(from));
			control().getSelection().setEnd(BigInteger.valueOf(last), BigInteger.valueOf(last - 4));
			return null;
		});
	}

	private static String clipboard() {
		return ui(() -> {
			Clipboard c = new Clipboard(Display.getCurrent());
			Object text = c.getContents(TextTransfer.getInstance());
			c.dispose();
			// An empty clipboard gives the string "null" instead of failing.
			return String.valueOf(text);
		});
	}

	/** The item of the rendering's context menu as it shows, found by its path through the submenus. */
	private MenuItem item(String... path) {
		return ui(() -> {
			Menu m = r.getControl().getMenu();
			MenuItem hit = null;
			for (String label : path) {
				// A Show event makes each menu fill its items before they are searched. The
				// matched item's submenu is then searched for the next label.
				m.notifyListeners(SWT.Show, new Event());
				hit = null;
				for (MenuItem i : m.getItems())
					if (label.equals(i.getText()))
						hit = i;
				m = hit.getMenu();
			}
			return hit;
		});
	}

	private String checked() {
		return ui(() -> item("Show Virtual Memory").getSelection() + "," + item("Show Physical Memory").getSelection());
	}

	/** Clicks the context menu item, with the workbench window active as after a user's click. */
	private void click(String... path) {
		activate();
		// The rendering gets focus so the menu's actions apply to it.
		ui(() -> r.getControl().setFocus());
		MenuItem i = item(path);
		Display.getDefault().asyncExec(() -> {
			// Radio items are always set selected and check items are flipped, as a click would
			// do.
			i.setSelection((i.getStyle() & SWT.RADIO) != 0 || !i.getSelection());
			i.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Runs the Load, Save or Fill Memory command of the rendering's menu. */
	private void command(String name) {
		activate();
		// Execute is posted because these commands open modal dialogs.
		Display.getDefault().asyncExec(() -> execute(CMD + name));
	}

	private static void activate() {
		ui(() -> {
			page().getWorkbenchWindow().getShell().forceActive();
			return null;
		});
	}

	/** Runs the command, fills its wizard (file type, file, address, length; raw files in swapped 4-byte elements) and presses Finish. */
	private Shell wizard(String name, String title, int type, String... texts) {
		command(name);
		Shell s = shell(title);
		ui(() -> {
			List<Combo> c = widgets(s, Combo.class);
			// The file type is chosen by index. The Selection event lets the page show that type's
			// fields.
			c.get(0).select(type);
			c.get(0).notifyListeners(SWT.Selection, new Event());
			if (type == 1) {
				// For raw files the last combo is set to 4 and every Swap box is ticked, giving
				// the swapped 4-byte elements the save test expects.
				choose(c.get(c.size() - 1), "4");
				widgets(s, Button.class).stream().filter(b -> b.getText().startsWith("Swap")).forEach(b -> b.setSelection(true));
			}
			return null;
		});
		enter(s, texts);
		push(s, "Finish");
		return s;
	}

	private static boolean choose(Combo c, String item) {
		c.select(c.indexOf(item));
		// Returns true so the call can be the value of a ui lambda.
		return true;
	}

	private static void enter(Shell s, String... texts) {
		ui(() -> {
			List<Text> t = widgets(s, Text.class);
			for (int i = 0; i < texts.length; i++)
				t.get(i).setText(texts[i]);
			return null;
		});
	}

	/** Presses the button later, so that a dialog it opens does not hold the test. */
	private static void push(Shell s, String label) {
		ui(() -> {
			for (Button b : widgets(s, Button.class))
				if (label.equals(b.getText().replace("&", "")))
					Display.getCurrent().asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
			return null;
		});
	}

	/** Waits for a shell with the title whose labels hold the text. */
	private static Shell message(String title, String text) {
		Shell[] found = new Shell[1];
		waitFor(() -> ui(() -> {
			// Each poll keeps the last visible shell with that title whose labels contain the
			// text.
			for (Shell s : Display.getDefault().getShells())
				if (s.isVisible() && title.equals(s.getText()))
					for (Label label : widgets(s, Label.class))
						if (label.getText().contains(text))
							found[0] = s;
			return found[0] != null;
		}), title + ": " + text);
		return found[0];
	}

	@SuppressWarnings("unchecked")

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interruption turns into a test failure.
			throw new AssertionError(e);
		}
	}
}
