/* Stand-in for a target configuration file as listed in the Target Configurations view. */
package com.ti.ccstudio.system.setup.internal;

import org.eclipse.core.resources.IFile;

public interface ITargetConfigurationFile {
    /** The workspace *.ccxml file. */
    IFile getFile();
}
