package com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos;

/**
 * A column of the Breakpoints view: its id, header, and the breakpoint properties it shows.
 */
public class ColumnLabelInfo {

    /** Full names of breakpoint properties, in the order they are tried. */
    public static class PropertiesInfo {
        public final String[] fProperties;
        /** If true, the single sub-property of the primary property is shown instead of these. */
        public final boolean fAutoSelect;

        public PropertiesInfo(String[] properties, boolean autoSelect) {
            fProperties = properties;
            fAutoSelect = autoSelect;
        }
    }

    public final String fName;
    public final String fHeader;
    public final PropertiesInfo fPrimaryProperties;
    public final PropertiesInfo fInfoProperties;

    public ColumnLabelInfo(String name, String header, PropertiesInfo primary, PropertiesInfo info) {
        fName = name;
        fHeader = header;
        fPrimaryProperties = primary;
        fInfoProperties = info;
    }
}
