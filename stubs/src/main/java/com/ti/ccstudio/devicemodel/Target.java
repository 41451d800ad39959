/* Stand-in for the device model's target: a board of a target configuration file with its device. */
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.ISystemSetupComponent;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.util.ArrayList;
import java.util.List;

public class Target {
    private final SetupItem board;
    private final List<Device> devices = new ArrayList<Device>();

    /** @param board a BOARD component; its "device" attribute and first CPU's "isa" make its device */
    public Target(SetupItem board) {
        this.board = board;
        String device = board.component.getAttribute("device"); //$NON-NLS-1$
        ArrayList<ISystemSetupComponent> cpus = board.component.getChildren();
        if (!cpus.isEmpty() && cpus.get(0).getAttribute("isa") != null) //$NON-NLS-1$
            devices.add(new Device(device, new ISAFamily(cpus.get(0).getAttribute("isa")))); //$NON-NLS-1$
    }

    /** True when the board names a device. */
    public boolean isReal() {
        String device = board.component.getAttribute("device"); //$NON-NLS-1$
        return device != null && !device.isEmpty();
    }

    public List<Device> getDevices() {
        return devices;
    }

    public SetupItem getSetupItem() {
        return board;
    }
}
