package com.ti.ccstudio.debug.dsf.extensions.model;

/**
 * An address on the target.
 */
public interface IAddress {
    /** @return the address as "0x" followed by hex digits */
    String toHexString();

    /** @return the width of the address in bits */
    int getBitSize();
}
