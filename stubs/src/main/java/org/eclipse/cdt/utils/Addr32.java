/* Stand-in for CDT's Addr32: a 32-bit address. */
package org.eclipse.cdt.utils;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

public class Addr32 extends Addr {

	/**
	 * No masking to 32 bits here, unlike CDT's Addr32, which truncates the value.
	 */
	public Addr32(long value) {
		super(BigInteger.valueOf(value));
	}

	public Addr32(String addr, int radix) {
		super(new BigInteger(addr, radix));
	}

	@Override
	public IAddress add(BigInteger offset) {
		return new Addr32(getValue().add(offset).longValue());
	}

	@Override
	public int getSize() {
		return 4;
	}
}
