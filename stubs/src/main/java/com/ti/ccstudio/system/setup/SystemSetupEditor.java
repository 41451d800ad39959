/* Stand-in for the target configuration editor's model: a loaded *.ccxml file walked as a tree of components. */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.system.setup.internal.ConfigElementType;

import java.io.InputStream;

public class SystemSetupEditor {
    private SetupComponent root;

    public void load(InputStream in, String fileName) throws HardwareDbException {
        root = SetupComponent.read(in, fileName);
    }

    /** The SYSTEM component; null before load. */
    public Object getRoot() {
        return root;
    }

    /** The child components; each one's toString() is its name. */
    public Object[] getChildren(Object component) {
        return ((SetupComponent)component).getChildren().toArray();
    }

    /** "system", "connection", "board" or "cpu". */
    public String getIconNameToDisplay(Object component) {
        return getIconNameToDisplay(component, false);
    }

    /** As {@link #getIconNameToDisplay(Object)}, with the icon file's extension ("cpu.png") if withExtension. */
    public String getIconNameToDisplay(Object component, boolean withExtension) {
        String name = ((SetupComponent)component).getIconDescriptor();
        return withExtension ? name + ".png" : name; //$NON-NLS-1$
    }

    /** The name of the board that is or holds the component; null above the boards. */
    public String getBoardName(Object component) {
        for (SetupComponent c = (SetupComponent)component; c != null; c = c.parent)
            if (c.type == ConfigElementType.BOARD)
                return c.getName();
        return null;
    }
}
