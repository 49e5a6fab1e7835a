package com.midetix.ontobase.core.mvaule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midetix.ontobase.core.common.CoreException;

import org.junit.Test;

/**
 * Each reopen passes the same sizes as the first open, and the first argument chooses between
 * creating the store and reopening it.
 */
public class IntValueBtreeTest {
	/**
	 * checkInsert keeps the first array under a key; find and exist read it, also after reopen,
	 * and find gives null for a key never stored.
	 */
	@Test
	public void insertFindReopen() throws CoreException {
		String name = "target/ivb";
		IntValueBtree ivb = new IntValueBtree(true, name, 1024 * 1024, 64, 1024 * 1024, 4096);
		for (int i = 0; i < 500; i++)
			ivb.checkInsert("key" + i, new int[] {i, -i, 3});
		// A second insert under key7, yet the find below still expects {7, -7, 3}.
		ivb.checkInsert("key7", new int[] {1});
		// An empty array is a stored value: after reopen find returns a zero-length array, not
		// null.
		ivb.checkInsert("empty", new int[0]);
		assertArrayEquals(new int[] {7, -7, 3}, ivb.find("key7"));
		assertTrue(ivb.exist("key499"));
		assertFalse(ivb.exist("key500"));
		assertNull(ivb.find("key500"));
		ivb.close();

		ivb = new IntValueBtree(false, name, 1024 * 1024, 64, 1024 * 1024, 4096);
		for (int i = 0; i < 500; i++)
			assertArrayEquals(new int[] {i, -i, 3}, ivb.find("key" + i));
		assertArrayEquals(new int[0], ivb.find("empty"));
		ivb.close();
	}
}
