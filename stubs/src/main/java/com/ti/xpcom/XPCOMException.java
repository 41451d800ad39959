/* Stand-in for the debug server's bridge exception: thrown by a server call that fails. Unchecked. */
package com.ti.xpcom;

public class XPCOMException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XPCOMException(String message) {
        super(message);
    }
}
