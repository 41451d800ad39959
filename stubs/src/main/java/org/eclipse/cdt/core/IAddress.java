/* Stand-in for CDT's IAddress: an immutable target address of a fixed size. */
package org.eclipse.cdt.core;

import java.math.BigInteger;

public interface IAddress extends Comparable<Object> {
	BigInteger getValue();

	IAddress add(BigInteger offset);

	/** Size of the address in bytes. */
	int getSize();

	String toString(int radix);

	/** "0x" followed by the value in hex, zero-padded to the address size. */
	String toHexAddressString();
}
