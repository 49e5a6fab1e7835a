/*
 * Tests RepositoryTreeBulkSorter as a bounded heap: the constructor sets the capacity, insert
 * returns false once full, and removeTop yields keys in ascending order, then null.
 */
package com.midetix.ontobase.core.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RepositoryTreeBulkSorterTest {
	/**
	 * Casting to byte makes 0x80 and 0xFF negative, so the expected order checks that keys compare
	 * as unsigned bytes.
	 */
	static RepositoryTreeBulkEntry entry(int... key) {
		RepositoryTreeBulkEntry e = new RepositoryTreeBulkEntry();
		e.key = new byte[key.length];
		for (int i = 0; i < key.length; i++)
			e.key[i] = (byte) key[i];
		return e;
	}

	/**
	 * removeTop gives the keys in ascending unsigned order, a prefix before the longer key; a full
	 * heap refuses an insert.
	 */
	@Test
	public void ascendingAndFull() {
		RepositoryTreeBulkSorter sorter = new RepositoryTreeBulkSorter(6);
		int[][] keys = {{0x80}, {5, 1}, {0xFF}, {5}, {0}, {5, 0}};
		for (int[] k : keys)
			assertTrue(sorter.insert(entry(k)));
		assertFalse(sorter.insert(entry(1)));
		assertEquals(6, sorter.getCount());

		// A signed comparison would instead put {0x80} and {0xFF} first.
		int[][] sorted = {{0}, {5}, {5, 0}, {5, 1}, {0x80}, {0xFF}};
		for (int[] k : sorted)
			assertArrayEquals(entry(k).key, sorter.removeTop().key);
		assertNull(sorter.removeTop());
	}
}
