/* Stand-in for the target configuration writer: reads *.ccxml files and writes new ones from a connection and a target. */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.system.setup.internal.ConfigElementType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.ILog;

public class SystemSetupWriter {
    private static final SystemSetupWriter INSTANCE = new SystemSetupWriter();

    /** A component of a target configuration file: a connection, or the board of a target. */
    public static class SetupItem {
        public final String fileName;
        public final ISystemSetupComponent component;

        public SetupItem(String fileName, ISystemSetupComponent component) {
            this.fileName = fileName;
            this.component = component;
        }
    }

    public static SystemSetupWriter getInstance() {
        return INSTANCE;
    }

    /** Reads the file into its component tree: a SYSTEM root, then CONNECTION, BOARD and CPU components. */
    public ISystemSetupComponent getSystemSetupRootComponent(String fileName) throws HardwareDbException {
        return read(fileName);
    }

    public IFlatSystemSetupFile openFlatSystemSetupFile(String fileName) throws HardwareDbException {
        SetupComponent connection = read(fileName).find(ConfigElementType.CONNECTION);
        Map<String, String> properties = connection == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(connection.properties);
        return () -> properties;
    }

    /** Writes a new configuration file holding the connection and the target's board; a failure is logged. */
    public void createNewConfiguration(String fileName, SetupItem connection, SetupItem target) {
        try {
            SetupComponent.write(fileName, (SetupComponent)connection.component, (SetupComponent)target.component);
        } catch (Exception e) {
            ILog.of(SystemSetupWriter.class).error("Cannot write target configuration " + fileName, e);
        }
    }

    static SetupComponent read(String fileName) throws HardwareDbException {
        try (InputStream in = new FileInputStream(fileName)) {
            return SetupComponent.read(in, fileName);
        } catch (IOException e) {
            throw new HardwareDbException("Cannot read target configuration " + fileName + ": " + e.getMessage(), e);
        }
    }
}
