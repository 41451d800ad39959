/* Stand-in for the debug server's entry point: creates applications and runs connection tests. */
package com.ti.debug.engine.cce;

import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.sim.Application;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public final class CCEDebugEngine {
    private static final CCEDebugEngine INSTANCE = new CCEDebugEngine();

    private CCEDebugEngine() {
    }

    public static CCEDebugEngine instance() {
        return INSTANCE;
    }

    public IApplication createApplication() {
        return new Application();
    }

    /**
     * Starts a process that checks the configuration file (the connection with the given index) and prints
     * its findings line by line; it exits with 0 when the connection passes.
     */
    public Process testConnection(String ccxmlPath, int connectionIndex, String command) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", classPath(), ConnectionTest.class.getName(), ccxmlPath,
                Integer.toString(connectionIndex), command).start();
    }

    /** The bundle's jar, or its folder with its class folders. */
    private static String classPath() throws IOException {
        Bundle bundle = FrameworkUtil.getBundle(CCEDebugEngine.class);
        File file = bundle == null ? null : FileLocator.getBundleFileLocation(bundle).orElse(null);
        if (file == null) {
            try {
                file = new File(CCEDebugEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return file.isFile() ? file.getPath()
                : String.join(File.pathSeparator, file.getPath(), new File(file, "target/classes").getPath());
    }
}
