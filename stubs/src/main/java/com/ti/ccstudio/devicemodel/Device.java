/* Stand-in for the device model's device: a named device and the ISA of its (first) CPU. */
package com.ti.ccstudio.devicemodel;

public class Device {
    private final String name;
    private final ISAFamily isa;

    public Device(String name, ISAFamily isa) {
        this.name = name;
        this.isa = isa;
    }

    public String getName() {
        return name;
    }

    public ISAFamily getISAFamily() {
        return isa;
    }

    public ISAFamily getISA() {
        return isa;
    }
}
