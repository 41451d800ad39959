/*
 * Wraps a launch-configuration working copy and reads and writes the target configuration file,
 * program and project under the debugger's attribute keys. The type ids name the debugger's launch
 * types. The setters only change the working copy, and nothing here saves it.
 */
package com.ti.ccstudio.debug.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/** Typed access to the debugger's attributes of a launch configuration. */
public class CCSLaunchConfigWorkingCopy {
	public static final String TYPE_ID = "com.ti.ccstudio.debug.launchType"; //$NON-NLS-1$
	public static final String PROGRAM_TYPE_ID = "com.ti.ccstudio.debug.programLaunchType"; //$NON-NLS-1$
	public static final String ATTR_TARGET_CONFIG_FILE = "com.ti.ccstudio.debug.targetConfigFile"; //$NON-NLS-1$
	public static final String ATTR_PROGRAM = "com.ti.ccstudio.debug.program"; //$NON-NLS-1$
	public static final String ATTR_PROJECT = "com.ti.ccstudio.debug.project"; //$NON-NLS-1$

	private final ILaunchConfigurationWorkingCopy fWorkingCopy;

	public CCSLaunchConfigWorkingCopy(ILaunchConfigurationWorkingCopy workingCopy) {
		fWorkingCopy = workingCopy;
	}

	public ILaunchConfigurationWorkingCopy getWorkingCopy() {
		return fWorkingCopy;
	}

	/** The *.ccxml file's location, or null. */
	public String getTargetConfigFile() throws CoreException {
		// The null default makes an unset attribute come back as null rather than an empty string.
		return fWorkingCopy.getAttribute(ATTR_TARGET_CONFIG_FILE, (String) null);
	}

	public void setTargetConfigFile(String path) {
		fWorkingCopy.setAttribute(ATTR_TARGET_CONFIG_FILE, path);
	}

	public void setProgram(String path) {
		fWorkingCopy.setAttribute(ATTR_PROGRAM, path);
	}

	public void setProject(String name) {
		fWorkingCopy.setAttribute(ATTR_PROJECT, name);
	}
}
