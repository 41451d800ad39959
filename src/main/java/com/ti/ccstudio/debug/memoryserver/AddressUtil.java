package com.ti.ccstudio.debug.memoryserver;

import java.math.BigInteger;

/**
 * Conversions between the target's numeric values and addresses.
 */
public class AddressUtil {

	/**
	 * Returns the value as a BigInteger; a negative value stays negative.
	 */
	public static BigInteger createBigInteger(long value) {
		return BigInteger.valueOf(value);
	}
}
