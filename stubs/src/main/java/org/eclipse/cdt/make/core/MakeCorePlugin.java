/* Stand-in for CDT's MakeCorePlugin: reads a builder's settings from the arguments of the project's build command. */
package org.eclipse.cdt.make.core;

import java.util.Map;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MakeCorePlugin {
	private static final String PLUGIN_ID = "org.eclipse.cdt.make.core";

	/** Fails when the project is not open or has no build command of that builder. */
	public static IMakeBuilderInfo createBuildInfo(IProject project, String builderID) throws CoreException {
		for (ICommand command : project.getDescription().getBuildSpec()) {
			if (command.getBuilderName().equals(builderID)) {
				Map<String, String> args = command.getArguments();
				return () -> {
					String parsers = args.get(IMakeBuilderInfo.ERROR_PARSERS);
					return parsers == null ? new String[0] : parsers.split(";");
				};
			}
		}
		throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Missing builder " + builderID + " in " + project.getName()));
	}
}
