/* Stand-in for the project model's version number ("major.minor.micro"). */
package com.ti.common.project.core;

public class Version {
    public final int major, minor, micro;

    /** Parses "22.6.1"; missing or non-numeric parts are 0. */
    public Version(String text) {
        String[] parts = text.trim().split("\\.", 4); //$NON-NLS-1$
        major = part(parts, 0);
        minor = part(parts, 1);
        micro = part(parts, 2);
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0; //$NON-NLS-1$ //$NON-NLS-2$
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + micro; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
