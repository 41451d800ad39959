/* Stand-in for a component of a target configuration (system, connection, board or CPU). */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.system.setup.internal.ConfigElementType;

import java.util.ArrayList;

public interface ISystemSetupComponent {
    String getName();

    ConfigElementType getType();

    /** An attribute of the component's element in the file, e.g. "isa", "type" or "device"; null if absent. */
    String getAttribute(String name);

    ArrayList<ISystemSetupComponent> getChildren();

    /** The name of the component's type ("system", "connection", "board", "cpu"). */
    String getIconDescriptor();
}
