/*
 * Holds a target address reduced to a fixed bit width and formats it for CDT, with arithmetic that
 * wraps within that width.
 */
package com.ti.ccstudio.debug.port;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

/** A target address of a given width in bits. */
public class Address implements IAddress {
	private final BigInteger fValue;
	private final int fBits;

	public Address(BigInteger value, int bits) {
		fBits = bits;
		// BigInteger.mod never returns a negative, so values wrap into 0 to 2^bits - 1: with 16
		// bits, -1 becomes 0xFFFF and 0x10005 becomes 5.
		fValue = value.mod(BigInteger.ONE.shiftLeft(bits));
	}

	/** Parses "0x" followed by hex digits, or a decimal number. */
	public Address(String value, int bits) {
		// Text that is in neither form makes BigInteger throw NumberFormatException.
		this(value.trim().toLowerCase().startsWith("0x") ? new BigInteger(value.trim().substring(2), 16) //$NON-NLS-1$
				: new BigInteger(value.trim()), bits);
	}

	@Override
	public BigInteger getValue() {
		return fValue;
	}

	@Override
	public IAddress add(BigInteger offset) {
		return new Address(fValue.add(offset), fBits);
	}

	@Override
	public int getSize() {
		return (fBits + 7) / 8;
	}

	@Override
	public String toString(int radix) {
		return fValue.toString(radix);
	}

	@Override
	public String toHexAddressString() {
		String hex = fValue.toString(16);
		// Zero-pads to two digits per byte of the width, so 16 bits and value 0x1f give "0x001f".
		return "0x" + "0".repeat(Math.max(0, getSize() * 2 - hex.length())) + hex; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public int compareTo(Object o) {
		return fValue.compareTo(((IAddress) o).getValue());
	}

	@Override
	public boolean equals(Object o) {
		// Only values are compared, so addresses of different widths with the same value are
		// equal, and hashCode follows the value to match.
		return o instanceof IAddress && fValue.equals(((IAddress) o).getValue());
	}

	@Override
	public int hashCode() {
		return fValue.hashCode();
	}

	@Override
	public String toString() {
		return toString(10);
	}
}
