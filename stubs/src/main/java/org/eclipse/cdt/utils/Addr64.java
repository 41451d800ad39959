/* Stand-in for CDT's Addr64: a 64-bit address. */
package org.eclipse.cdt.utils;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

public class Addr64 extends Addr {

	public Addr64(BigInteger value) {
		super(value);
	}

	public Addr64(String addr, int radix) {
		super(new BigInteger(addr, radix));
	}

	@Override
	public IAddress add(BigInteger offset) {
		return new Addr64(getValue().add(offset));
	}

	@Override
	public int getSize() {
		return 8;
	}
}
