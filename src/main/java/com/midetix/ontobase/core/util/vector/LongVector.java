/*
 * Mutable view of a long range: array holds the values, off the first index used and len how many
 * follow.
 */
package com.midetix.ontobase.core.util.vector;

public class LongVector {
	public long[] array;
	public int    off;
	public int    len;

	public LongVector() {
		array = new long[0];
	}

	public LongVector(long[] array, int off, int len) {
		set(array, off, len);
	}

	/**
	 * Stores the given reference directly; bounds are not checked.
	 */
	public void set(long[] array, int off, int len) {
		this.array = array;
		this.off = off;
		this.len = len;
	}
}
