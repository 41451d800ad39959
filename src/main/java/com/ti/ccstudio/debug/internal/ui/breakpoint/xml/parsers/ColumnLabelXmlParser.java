/*
 * A lazily created singleton parses columns.xml, loaded from this class's package, once in its
 * constructor. Each column element becomes a ColumnLabelInfo with its name, header and primary and
 * info property lists. Failures are logged rather than thrown. getColumnLabelInfo returns the same
 * array on every call.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.xml.parsers;

import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos.ColumnLabelInfo;
import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos.ColumnLabelInfo.PropertiesInfo;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the Breakpoints view's columns from the columns XML shipped with the plug-in.
 */
public class ColumnLabelXmlParser {
    private static final String COLUMNS_FILE = "columns.xml"; //$NON-NLS-1$

    private static ColumnLabelXmlParser fInstance;

    private final ColumnLabelInfo[] fColumns;

    /**
     * Synchronized so that concurrent first callers still share one instance and the file is
     * parsed once.
     */
    public static synchronized ColumnLabelXmlParser getInstance() {
        if (fInstance == null) {
            fInstance = new ColumnLabelXmlParser();
        }
        return fInstance;
    }

    private ColumnLabelXmlParser() {
        List<ColumnLabelInfo> columns = new ArrayList<ColumnLabelInfo>();
        // The resource is resolved relative to this class's package; if it is absent, the stream
        // is null and parse throws, which the catch below logs.
        try (InputStream in = ColumnLabelXmlParser.class.getResourceAsStream(COLUMNS_FILE)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("column"); //$NON-NLS-1$
            for (int i = 0; i < nodes.getLength(); i++) {
                Element column = (Element) nodes.item(i);
                columns.add(new ColumnLabelInfo(column.getAttribute("name"), column.getAttribute("header"), //$NON-NLS-1$ //$NON-NLS-2$
                        parseProperties(column, "primary"), parseProperties(column, "info"))); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (Exception e) {
            // Any failure is logged and fColumns keeps only the columns added before it; a parse
            // error leaves the array empty.
            CCSDebugUIPlugin.log(e);
        }
        fColumns = columns.toArray(new ColumnLabelInfo[columns.size()]);
    }

    private static PropertiesInfo parseProperties(Element column, String tag) {
        // Only the first element with this tag is used; a column without it gets an empty list
        // with autoSelect off.
        NodeList groups = column.getElementsByTagName(tag);
        if (groups.getLength() == 0) {
            return new PropertiesInfo(new String[0], false);
        }
        Element group = (Element) groups.item(0);
        NodeList props = group.getElementsByTagName("property"); //$NON-NLS-1$
        String[] names = new String[props.getLength()];
        for (int i = 0; i < names.length; i++) {
            // A property element with no name attribute yields an empty string, since DOM
            // getAttribute returns "" for a missing attribute.
            names[i] = ((Element) props.item(i)).getAttribute("name"); //$NON-NLS-1$
        }
        // autoSelect is on only when the attribute reads "true" in any letter case; a missing
        // attribute means false.
        return new PropertiesInfo(names, Boolean.parseBoolean(group.getAttribute("autoSelect"))); //$NON-NLS-1$
    }

    /** @return the columns in the order of the file */
    public ColumnLabelInfo[] getColumnLabelInfo() {
        // The same array on every call, so callers must not modify it.
        return fColumns;
    }
}
