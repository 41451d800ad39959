package com.ti.ccstudio.debug.ui.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the fragment's *Test classes once the workbench is up (the system property "tests" narrows them
 * to names containing it), prints "N passed, N failed" and closes the workbench; exits 1 on a failure.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// The tests run once every startup hook has run, as they do in the IDE.
		new Thread(() -> {
			try {
				Job.getJobManager().join(Workbench.EARLY_STARTUP_FAMILY, null);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			run();
		}, "tests").start();
	}

	private void run() {
		List<Class<?>> classes = new ArrayList<>();
		String only = System.getProperty("tests", "");
		try {
			for (URL u : Collections.list(Platform.getBundle("com.ti.ccstudio.debug.ui.tests").findEntries("com", "*Test.class", true))) {
				String name = u.getPath().substring(1).replace(".class", "").replace('/', '.');
				if (name.contains(only))
					classes.add(getClass().getClassLoader().loadClass(name));
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Result result = new JUnitCore().run(classes.toArray(new Class<?>[0]));
		for (Failure f : result.getFailures())
			System.out.println("FAILED " + f.getTestHeader() + ": " + f.getTrace());
		int failed = result.getFailureCount();
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		if (failed > 0 || result.getRunCount() == 0)
			Runtime.getRuntime().halt(1);
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
