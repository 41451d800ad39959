/* Stand-in for the debug server's property model: a property, or a node when it has children. */
package com.ti.debug.properties;

public class Property implements INode {
    private final String name;
    private final String[] choices;
    private final IProperty[] children;
    private String value;

    /** A property with a value; choices, if any, are its allowed values. */
    public Property(String name, String value, String... choices) {
        this.name = name;
        this.value = value;
        this.choices = choices.length == 0 ? null : choices;
        this.children = new IProperty[0];
    }

    /** A node grouping the children. */
    public Property(String name, IProperty... children) {
        this.name = name;
        this.choices = null;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String[] getChoices() {
        return choices;
    }

    public IProperty[] getChildren() {
        return children;
    }
}
