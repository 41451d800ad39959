package com.ti.ccstudio.debug.dsf.extensions.model;

/**
 * The symbol found at a breakpoint's location.
 */
public interface ISymbolInfo {
    /** @return the function name, or null */
    String getName();

    /** @return the source file path, or null */
    String getFilePath();

    /** @return the source line, or 0 */
    int getLineNumber();
}
