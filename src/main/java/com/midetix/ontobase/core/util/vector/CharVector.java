/*
 * Mutable view of a char range: array holds the chars, off the first index used and len how many
 * follow.
 */
package com.midetix.ontobase.core.util.vector;

public class CharVector {
	public char[] array;
	public int    off;
	public int    len;

	public CharVector() {
		array = new char[0];
	}

	public CharVector(char[] array, int off, int len) {
		set(array, off, len);
	}

	/**
	 * Stores the given reference directly; bounds are not checked.
	 */
	public void set(char[] array, int off, int len) {
		this.array = array;
		this.off = off;
		this.len = len;
	}
}
