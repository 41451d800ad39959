package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.CCSDebugPlugin;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** The disassembly of one core. */
public class DisassemblyDMContext extends AbstractDMContext {
	private final ThreadDMContext fThread;

	public DisassemblyDMContext(ThreadDMContext thread) {
		super(thread.getSessionId(), thread);
		fThread = thread;
	}

	/** Assembles the instruction into the program memory at the address; fails the monitor with the server's error. */
	public void patchAssembly(BigInteger address, String instruction, final RequestMonitor rm) {
		fThread.getTask().getDisassembler().requestPatchAssembly(address.longValue(), instruction, error -> {
			if (error != null && error.length() > 0)
				rm.setStatus(new Status(IStatus.ERROR, CCSDebugPlugin.PLUGIN_ID, error));
			rm.done();
		});
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DisassemblyDMContext && ((DisassemblyDMContext) obj).fThread.equals(fThread);
	}

	@Override
	public int hashCode() {
		return fThread.hashCode() + 2;
	}
}
