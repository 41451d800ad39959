package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;

/**
 * One core of a debug session, wrapping the server's IDspUser and IDspTask. Two contexts are equal
 * when they name the same core of the same session. Adapts to IDspTask and IDspUser.
 */
public class ThreadDMContext extends AbstractDMContext {
	private final String fId;
	private final IDspUser fUser;
	private final CPUWrapper fCpu;
	private final ThreadDMContext fPhysicalParent;
	private final DisassemblyDMContext fDisassemblyDmc;
	private final BreakpointManagerDMContext fBreakpointManagerDmc;
	private final PropertiesDMContext fPropertiesDmc;
	private volatile ContainerXDMContext fGroup;
	private volatile boolean fProfileClockVisible;

	/**
	 * @param id the core's index in the application, kept in the recently loaded programs list
	 * @param physicalParent the router core this core is reached through, or null
	 */
	public ThreadDMContext(ApplicationDMContext app, String id, IDspUser user, CPUWrapper cpu,
			ThreadDMContext physicalParent) {
		super(app.getSessionId(), app);
		fId = id;
		fUser = user;
		fCpu = cpu;
		fPhysicalParent = physicalParent;
		fDisassemblyDmc = new DisassemblyDMContext(this);
		fBreakpointManagerDmc = new BreakpointManagerDMContext(this);
		fPropertiesDmc = new PropertiesDMContext(this);
	}

	public String getId() {
		return fId;
	}

	/** The core's full path name, e.g. "Board1/C28xx_CPU1". */
	public String getDisplayName() {
		return getTask().getFullPathName();
	}

	public IDspUser getUser() {
		return fUser;
	}

	public IDspTask getTask() {
		return fUser.getTask();
	}

	public CPUWrapper getCPUWrapper() {
		return fCpu;
	}

	public ThreadDMContext getPhisicalParent() {
		return fPhysicalParent;
	}

	/** The group the core was moved to, or null while it is shown under its application. */
	public IVurtualDMContainer getGroup() {
		return fGroup;
	}

	public void setGroup(ContainerXDMContext group) {
		fGroup = group;
	}

	public DisassemblyDMContext getDisassemblyDMContext() {
		return fDisassemblyDmc;
	}

	public BreakpointManagerDMContext getBreakpointManagerDMContext() {
		return fBreakpointManagerDmc;
	}

	public PropertiesDMContext getPropertiesDMContext() {
		return fPropertiesDmc;
	}

	/** True for a core that runs and halts, and so can hold breakpoints. */
	public boolean capableExecutionControl() {
		return getTask().getBreakpointManager() != null;
	}

	/** Whether the user asked to see this core's profile clock. */
	public boolean isProfileClockVisible() {
		return fProfileClockVisible;
	}

	public void setProfileClockVisible(boolean visible) {
		fProfileClockVisible = visible;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(getTask()))
			return adapter.cast(getTask());
		if (adapter.isInstance(fUser))
			return adapter.cast(fUser);
		return super.getAdapter(adapter);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ThreadDMContext && ((ThreadDMContext) obj).getSessionId().equals(getSessionId())
				&& ((ThreadDMContext) obj).getDisplayName().equals(getDisplayName());
	}

	@Override
	public int hashCode() {
		return getSessionId().hashCode() * 31 + getDisplayName().hashCode();
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
