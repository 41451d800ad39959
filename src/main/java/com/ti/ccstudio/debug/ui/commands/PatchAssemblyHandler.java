/*
 * Patches an assembly instruction at an address taken from the disassembly view. The start of the
 * menu selection, or zero if there is none, seeds a PatchAssemblyDialog opened through syncExec.
 * The dialog's callback patches the first selected thread through doPatch, refreshes the view on
 * success and shows the message as status. doPatch runs the patch as a DSF Query on the session
 * executor and waits for it to finish.
 */
package com.ti.ccstudio.debug.ui.commands;

import com.ti.ccstudio.debug.port.Address;
import com.ti.ccstudio.debug.service.contexts.DisassemblyDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.dialogs.PatchAssemblyDialog;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.DisassemblySelection;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblyPart;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblySelection;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * <code>PatchAssemblyHandler</code>
 * 
 * Patch assembly instruction(s) in the disassembly view at a given address.
 * 
 */
@SuppressWarnings("restriction")
public class PatchAssemblyHandler extends AbstractDisassemblyHandler {

	// constructor
	public PatchAssemblyHandler() {
	}

	// execute patch assembly command
	@Override
	protected void doExecute(final ThreadDMContext[] threadDmcs, ExecutionEvent event)
			throws ExecutionException {

		try {
			// A null or empty thread array ends the command, since index 0 is used below.
			if ( threadDmcs == null || threadDmcs.length <= 0)
				return;

			Object disSelection = HandlerUtil
					.getActiveMenuSelection(event);
			final IWorkbenchPart part = HandlerUtil.getActivePart(event); // Hold onto disassembly view
			// A plain text selection is wrapped with the active part so that its start address can
			// be read; if either cast fails, the exception ends up in the catch below.
			if (disSelection != null && !(disSelection instanceof IDisassemblySelection))
				disSelection = new DisassemblySelection(
						(ITextSelection) disSelection,
						(IDisassemblyPart) part);

			final IDisassemblySelection disSelectionFinal = (IDisassemblySelection) disSelection;
			final int addrSize = threadDmcs[0].getUser().addrSizeInBits((short)0);
			final Address addr =disSelectionFinal != null ? new Address ( disSelectionFinal.getStartAddress().toString(), addrSize) : new Address ( BigInteger.ZERO, addrSize);

			syncExec(new Runnable()
			{
				public void run()
				{
					// One-element arrays let the callback below write these values from inside an
					// anonymous class.
					final String [] address = { addr.toHexAddressString() };
					final String [] instruction = { CCSDebugUIMessages.PatchAssembly_enter_instr };
					final String [] error = { "" }; //$NON-NLS-1$

					Shell shell = part.getSite().getShell();
					final PatchAssemblyDialog dlg = new PatchAssemblyDialog (shell, address[0], instruction[0], error[0]);

					Runnable r = new Runnable()
					{
						public void run()
						{
							address[0] = dlg.getAddress();
							instruction[0] = dlg.getInstruction();
							error[0] = doPatch(threadDmcs[0], address[0], instruction[0]);

							// A null or blank message means the patch succeeded, so the view is
							// refreshed.
							if (error[0] == null || error[0].trim().length() == 0)
								refreshView (part);

							dlg.setStatusText(error[0]);
						}
					};

					dlg.setCallback(r);
					dlg.open();
				}
			});
		}
		catch (Exception e) {
			// Any exception is logged and not rethrown.
			CCSDebugUIPlugin.log (e);
		}
	}

	/**
	 * @param threadDmc Thread where patch assembly will take place
	 * @param addr Address to patch assembly at
	 * @param instruction Instruction to patch with
	 * @return error message produced by patch assembly option, or an empty string
	 */
	String doPatch (final ThreadDMContext threadDmc, String addr, String instruction)
	{
		// An empty message means success and is returned as is if nothing fails.
		final String [] errorMsg = { "" }; //$NON-NLS-1$
		BigInteger parsedAddress = null;

		try {
			// Long.decode accepts 0x or # for hex, a leading 0 for octal, and plain decimal, so
			// 0x1000 becomes 4096; text that is not a number or is out of long range sets the
			// invalid address message.
			parsedAddress = new BigInteger ( Long.decode(addr).toString() );
		}
		catch (NumberFormatException e) {
			errorMsg[0] = CCSDebugUIMessages.PatchAssembly_invalid_address;
		}

		final BigInteger address = parsedAddress;

		// If the address could not be parsed, the patch is skipped and the invalid address message
		// is returned.
		if (threadDmc != null && address != null)
		{
			DsfSession session = DsfSession.getSession(threadDmc.getSessionId());
			final DsfExecutor executor = session.getExecutor();
			Query<Object> q = new Query<Object> () {
				@Override
				protected void execute(final DataRequestMonitor<Object> rm) {
					// Call with our address, assembly, and monitor
					DisassemblyDMContext disDmc = threadDmc.getDisassemblyDMContext();
					disDmc.patchAssembly(address, instruction,
							new RequestMonitor (executor, rm) {
						// The failure message is copied into errorMsg and rm is finished here, so
						// the Query completes and the caller gets the error as the returned
						// string.
						@Override
						protected void handleFailure () {
							errorMsg[0] = getStatus().getMessage();
							rm.done();
						}
					});
				}
			};
			try {
				executor.execute(q);
				// The calling thread waits here for the Query; any exception is logged below and
				// errorMsg is left as it was.
				q.get();  // Block here using the Query
			}
			catch (Exception e) {
				CCSDebugUIPlugin.log(e);
			}
		}

		return errorMsg[0];
	}
}
