/* Stand-in for the debug server's property model: one named setting with a value. */
package com.ti.debug.properties;

public interface IProperty {
    String getName();

    String getValue();

    void setValue(String value);

    /** The allowed values; null if any text is allowed. */
    String[] getChoices();
}
