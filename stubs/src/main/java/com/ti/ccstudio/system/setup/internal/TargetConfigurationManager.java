/* Stand-in for the target configuration manager: the workspace's *.ccxml files, the default one, and a CPU's device properties. */
package com.ti.ccstudio.system.setup.internal;

import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.ISystemSetupComponent;
import com.ti.ccstudio.system.setup.SystemSetupWriter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public enum TargetConfigurationManager {
    INSTANCE;

    public static final String EXTENSION = "ccxml"; //$NON-NLS-1$

    /** The *.ccxml files of the workspace's open projects, sorted by path. */
    public List<IFile> getConfigurationFiles() {
        List<IFile> files = new ArrayList<IFile>();
        try {
            ResourcesPlugin.getWorkspace().getRoot().accept(r -> {
                if (r.getType() == IResource.FILE && EXTENSION.equalsIgnoreCase(r.getFileExtension()))
                    files.add((IFile)r);
                return true;
            });
        } catch (CoreException e) {
            // a resource vanished while visiting: list what was found
        }
        files.sort(Comparator.comparing(f -> f.getFullPath().toString()));
        return files;
    }

    /** The location of the workspace's first *.ccxml file; an empty path if there is none. */
    public IPath getDefaultConfigFile() {
        List<IFile> files = getConfigurationFiles();
        return files.isEmpty() || files.get(0).getLocation() == null ? IPath.EMPTY : files.get(0).getLocation();
    }

    /**
     * The attributes of the CPU's board (e.g. "device") and of the CPU itself ("name", "isa", "type").
     * The CPU is named "board/cpu" or by its name alone. Empty if the file can't be read or has no such CPU.
     */
    public Map<String, String> getDeviceProperties(String configFile, String cpu) {
        Map<String, String> props = new HashMap<String, String>();
        try {
            collect(SystemSetupWriter.getInstance().getSystemSetupRootComponent(configFile), null, cpu, props);
        } catch (HardwareDbException e) {
            // no properties
        }
        return props;
    }

    private static boolean collect(ISystemSetupComponent c, ISystemSetupComponent board, String cpu, Map<String, String> props) {
        if (c.getType() == ConfigElementType.CPU && board != null
                && (cpu.equals(c.getName()) || cpu.equals(board.getName() + "/" + c.getName()))) { //$NON-NLS-1$
            for (ISystemSetupComponent owner : new ISystemSetupComponent[] { board, c })
                for (String key : new String[] { "name", "device", "isa", "type" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    if (owner.getAttribute(key) != null)
                        props.put(key, owner.getAttribute(key));
            return true;
        }
        for (ISystemSetupComponent child : c.getChildren())
            if (collect(child, c.getType() == ConfigElementType.BOARD ? c : board, cpu, props))
                return true;
        return false;
    }
}
