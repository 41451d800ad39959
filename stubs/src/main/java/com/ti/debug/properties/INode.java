/* Stand-in for the debug server's property model: a property that groups other properties. */
package com.ti.debug.properties;

public interface INode extends IProperty {
    IProperty[] getChildren();
}
