package com.ti.ccstudio.debug.ui.tests;

import static com.ti.ccstudio.debug.ui.tests.Fixture.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.DebugUIUtils;

import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Test;

public class SessionTest {
	@After
	public void tearDown() throws Exception {
		terminateAll();
	}

	@Test
	public void launchSelectedConfigurationStartsSessionWithOneContextPerCore() throws Exception {
		IProject p = project("session");
		CCSLaunch launch = debug(p);
		ThreadDMContext[] cores = cores(launch);
		assertEquals(CORE1, cores[0].getDisplayName());
		assertEquals(CORE2, cores[1].getDisplayName());
		assertEquals(p.getFile("target.ccxml").getLocation().toOSString(), launch.getTargetConfigFile());
		select(launch, cores[1]);
		assertEquals(cores[1], DebugUIUtils.getActiveDebugThreadDMContext());
		launch.terminate();
		waitFor(launch::isTerminated, "the launch to end");
	}
}
