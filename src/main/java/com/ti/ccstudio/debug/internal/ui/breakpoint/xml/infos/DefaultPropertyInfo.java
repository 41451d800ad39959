package com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos;

/**
 * A breakpoint property's full name with the value to set in it.
 */
public class DefaultPropertyInfo {
    private final String fName;
    private final String fValue;

    public DefaultPropertyInfo(String name, String value) {
        fName = name;
        fValue = value;
    }

    public String getName() {
        return fName;
    }

    public String getValue() {
        return fValue;
    }
}
