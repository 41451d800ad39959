package com.ti.ccstudio.debug.service.contexts;

import com.ti.debug.engine.ISymbolManager;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.events.types.IStringEventListener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

/**
 * The cores a command works on. The load and verify calls block until the server has answered for
 * every core and return null on success, or the errors, one line per core.
 */
public class ContainerDMContext extends AbstractDMContext {
	private final ThreadDMContext[] fThreads;

	public ContainerDMContext(ApplicationDMContext app, ThreadDMContext[] threads) {
		super(app.getSessionId(), app);
		fThreads = threads.clone();
	}

	public ThreadDMContext[] getThreadDMContexts() {
		return fThreads.clone();
	}

	/** The ISA of the first core, e.g. "TMS320C28XX". */
	public String getISA() {
		return fThreads.length == 0 ? null : fThreads[0].getTask().getISA();
	}

	public ArrayList<String> getThreadIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (ThreadDMContext t : fThreads)
			ids.add(t.getId());
		return ids;
	}

	/** A core takes a program or symbols while it is halted. */
	public boolean canAnyLoadProgram() {
		for (ThreadDMContext t : fThreads)
			if (!t.getUser().isRunning())
				return true;
		return false;
	}

	public boolean canAnyLoadSymbol() {
		return canAnyLoadProgram();
	}

	public String loadProgram(String path) {
		return forEachCore((sm, l) -> sm.requestProgramLoad(path, l));
	}

	public String loadSymbol(String path, BigInteger codeOffset, BigInteger dataOffset) {
		return forEachCore((sm, l) -> sm.requestSymbolLoad(path, value(codeOffset), value(dataOffset), l));
	}

	public String addSymbol(String path, BigInteger codeOffset, BigInteger dataOffset) {
		return forEachCore((sm, l) -> sm.requestSymbolAdd(path, value(codeOffset), value(dataOffset), l));
	}

	public String verifyProgram(String path) {
		return forEachCore((sm, l) -> sm.requestProgramVerify(path, l));
	}

	/** True when a core, or a core synchronized with it, has a program to restart. */
	public boolean canAnyRestart() {
		for (ThreadDMContext t : withSyncGroups())
			if (t.getUser().canRestart())
				return true;
		return false;
	}

	/** Restarts the cores and the cores of their groups in sync mode. */
	public void restart() {
		for (ThreadDMContext t : withSyncGroups())
			if (t.getUser().canRestart())
				t.getUser().restart();
	}

	public void setProfileClockEnable(boolean enable) {
		for (ThreadDMContext t : fThreads)
			t.getUser().setProfileClockEnabled(enable);
	}

	public boolean isProfileClockEnabled() {
		for (ThreadDMContext t : fThreads)
			if (t.getUser().isProfileClockEnabled())
				return true;
		return false;
	}

	public void setProfileClockVisible(boolean visible) {
		for (ThreadDMContext t : fThreads)
			t.setProfileClockVisible(visible);
	}

	public boolean isProfileClockVisible() {
		for (ThreadDMContext t : fThreads)
			if (t.isProfileClockVisible())
				return true;
		return false;
	}

	private Set<ThreadDMContext> withSyncGroups() {
		Set<ThreadDMContext> all = new LinkedHashSet<ThreadDMContext>();
		for (ThreadDMContext t : fThreads) {
			all.add(t);
			if (t.getGroup() instanceof ContainerXDMContext && ((ContainerXDMContext) t.getGroup()).isSyncMode())
				all.addAll(List.of(t.getGroup().getVisibleThreads()));
		}
		return all;
	}

	private static long value(BigInteger offset) {
		return offset == null ? 0 : offset.longValue();
	}

	/** Sends the request to every halted core and waits for all answers. */
	private String forEachCore(BiConsumer<ISymbolManager, IStringEventListener> request) {
		List<String> errors = new ArrayList<String>();
		for (ThreadDMContext t : fThreads) {
			IDspUser user = t.getUser();
			String error;
			if (user.isRunning()) {
				error = "The core is running; halt it first."; //$NON-NLS-1$
			} else {
				CountDownLatch done = new CountDownLatch(1);
				String[] result = new String[1];
				request.accept(user.getTask().getSymbolManager(), e -> {
					result[0] = e;
					done.countDown();
				});
				try {
					done.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					result[0] = "Interrupted"; //$NON-NLS-1$
				}
				error = result[0];
			}
			if (error != null && error.length() > 0)
				errors.add(fThreads.length == 1 ? error : t.getDisplayName() + ": " + error); //$NON-NLS-1$
		}
		return errors.isEmpty() ? null : String.join("\n", errors); //$NON-NLS-1$
	}
}
