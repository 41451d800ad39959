/* Stand-in for the debug server's property model: a tree of properties with its settings saved as text. */
package com.ti.debug.properties;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

public class DebugProperties implements IDebugProperties {
    private final IProperty[] roots;

    public DebugProperties(IProperty... roots) {
        this.roots = roots;
    }

    public IProperty getProperty(String name) {
        return find(roots, name);
    }

    private static IProperty find(IProperty[] properties, String name) {
        for (IProperty p : properties) {
            IProperty found = name.equals(p.getName()) ? p
                    : p instanceof INode ? find(((INode)p).getChildren(), name) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    public String saveSettings() {
        Properties settings = new Properties();
        save(roots, settings);
        StringWriter out = new StringWriter();
        try {
            settings.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static void save(IProperty[] properties, Properties settings) {
        for (IProperty p : properties) {
            if (p.getValue() != null)
                settings.setProperty(p.getName(), p.getValue());
            if (p instanceof INode)
                save(((INode)p).getChildren(), settings);
        }
    }

    public void loadSettings(String text) {
        Properties settings = new Properties();
        try {
            settings.load(new StringReader(text));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        for (String name : settings.stringPropertyNames()) {
            IProperty p = getProperty(name);
            if (p != null)
                p.setValue(settings.getProperty(name));
        }
    }
}
