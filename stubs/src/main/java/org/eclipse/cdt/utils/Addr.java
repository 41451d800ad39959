/* Common part of the stand-ins for CDT's Addr32 and Addr64. */
package org.eclipse.cdt.utils;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

abstract class Addr implements IAddress {
	private final BigInteger fValue;

	Addr(BigInteger value) {
		fValue = value;
	}

	@Override
	public BigInteger getValue() {
		return fValue;
	}

	@Override
	public String toString(int radix) {
		return fValue.toString(radix);
	}

	@Override
	public String toHexAddressString() {
		String hex = fValue.toString(16);
		return "0x" + "0".repeat(Math.max(0, getSize() * 2 - hex.length())) + hex;
	}

	@Override
	public int compareTo(Object other) {
		return fValue.compareTo(((IAddress) other).getValue());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IAddress a && fValue.equals(a.getValue());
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
