/*
 * Holds two final values, set once by the constructor and read through public fields.
 */
package com.ti.ccstudio.debug.internal;

/** Two values kept together. */
public class Pair<A, B> {
	public final A fFirst;
	public final B fSecond;

	public Pair(A first, B second) {
		fFirst = first;
		fSecond = second;
	}
}
