package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.debug.engine.IDspTask;

import java.util.Map;

/** A CPU of the target configuration a session was launched with. */
public class CPUWrapper {
	private final String fConfigFile;
	private final IDspTask fTask;

	public CPUWrapper(String configFile, IDspTask task) {
		fConfigFile = configFile;
		fTask = task;
	}

	/** The CPU's full path name in the target configuration, "board/cpu". */
	public String getCpu() {
		return fTask.getFullPathName();
	}

	public String getISA() {
		return fTask.getISA();
	}

	/** The attributes of the CPU and its board in the target configuration file. */
	public Map<String, String> getDeviceProperties() {
		return TargetConfigurationManager.INSTANCE.getDeviceProperties(fConfigFile, getCpu());
	}

	/** The router port the CPU is reached through; -1 as the configurations hold no router subpaths. */
	public int getSubpathPort() {
		return -1;
	}

	/** The type of the router subpath, or null when the CPU is reached directly. */
	public String getSubpathType() {
		return null;
	}
}
