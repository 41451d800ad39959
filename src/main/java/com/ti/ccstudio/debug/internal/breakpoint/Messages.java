/*
 * Fills each public static String field from the same-named key of the messages bundle when the
 * class loads.
 */
package com.ti.ccstudio.debug.internal.breakpoint;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ti.ccstudio.debug.internal.breakpoint.messages"; //$NON-NLS-1$

    public static String Breakpoint__InvalidMarkerLabel;
    public static String Breakpoint__LineLabel;
    public static String Breakpoint__AttachedPostfix;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor means the class serves only as a holder for the static fields.
     */
    private Messages() {
    }
}
