/*
 * Tests KeyMultiValueManager as a store of string keys, each holding an ordered list of string
 * values, through add, addDuplicateAllow, deletion, key iteration, clear and reopen. Each test
 * creates its own store under target/ through open, and reopenAndClear closes and reopens the same
 * name to read back what was written.
 */
package com.midetix.ontobase.core.mvaule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class KeyMultiValueManagerTest {
	/**
	 * Every test passes the same sizing arguments, so only the name and the create flag vary; true
	 * is passed for a new store and false to reopen one.
	 */
	static KeyMultiValueManager open(boolean create, String name) throws Exception {
		return new KeyMultiValueManager(create, "target/" + name, 1024 * 1024 * 1024, 64, 1024 * 1024 * 64, 4096, 8, 4);
	}

	/**
	 * Drains the iterator in the order it yields, so the list comparisons also check ordering.
	 */
	static List<String> list(Iterator<String> iter) {
		List<String> values = new ArrayList<String>();
		while (iter.hasNext())
			values.add(iter.next());
		return values;
	}

	@Test
	public void addAndGet() throws Exception {
		KeyMultiValueManager kmv = open(true, "kmv-add");
		kmv.add("a", "v1");
		kmv.add("a", "v2");
		// The padded value is expected to add nothing: the check below finds only v1 and v2 under
		// a.
		kmv.add("a", " v1 ");
		kmv.add("b", "v1");
		assertArrayEquals(new String[] {"v1", "v2"}, kmv.getVaule("a"));
		assertArrayEquals(new String[] {"v1"}, kmv.getVaule("b"));
		assertEquals(List.of("v1", "v2"), list(kmv.getVauleIterator("a")));
		// A key never added gives a null array but an empty, non-null iterator.
		assertNull(kmv.getVaule("c"));
		assertFalse(kmv.getVauleIterator("c").hasNext());
		kmv.close();
	}

	@Test
	public void addDuplicateAllow() throws Exception {
		KeyMultiValueManager kmv = open(true, "kmv-dup");
		kmv.add("a", "v1");
		kmv.addDuplicateAllow("d", "dv");
		kmv.addDuplicateAllow("d", "dv");
		kmv.addDuplicateAllow("e", "v1");
		assertArrayEquals(new String[] {"dv", "dv"}, kmv.getVaule("d"));
		assertArrayEquals(new String[] {"v1"}, kmv.getVaule("e"));
		assertArrayEquals(new String[] {"v1"}, kmv.getVaule("a"));
		kmv.close();
	}

	@Test
	public void deleteValueAndKey() throws Exception {
		KeyMultiValueManager kmv = open(true, "kmv-delete");
		kmv.add("a", "v1");
		kmv.add("a", "v2");
		kmv.add("b", "v1");
		kmv.add("b", "v3");
		assertTrue(kmv.deleteVaule("a", "v1"));
		assertFalse(kmv.deleteVaule("a", "none"));
		assertArrayEquals(new String[] {"v2"}, kmv.getVaule("a"));
		// After deleteKey the key reads back as an empty array, whereas a key never added, or one
		// removed by clear, reads as null.
		kmv.deleteKey("b");
		assertArrayEquals(new String[0], kmv.getVaule("b"));
		assertArrayEquals(new String[] {"v2"}, kmv.getVaule("a"));
		kmv.close();
	}

	/**
	 * Every key once and in order, from a one-leaf tree, a multi-leaf tree and an empty one.
	 */
	@Test
	public void keyIterator() throws Exception {
		KeyMultiValueManager kmv = open(true, "kmv-keys");
		kmv.add("k2", "v");
		kmv.add("k1", "v");
		assertEquals(List.of("k1", "k2"), list(kmv.getIterator()));

		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < 1000; i++)
			keys.add(String.format("key%04d", i));
		for (int i = 0; i < 1000; i++)
			kmv.add(keys.get(i * 7 % 1000), "v");
		// k1 and k2 sort first because their second character '1' is below 'e', the second
		// character of every keyNNNN.
		keys.add(0, "k1");
		keys.add(1, "k2");
		assertTrue(kmv.getKeyTr().getLevel() > 1);
		assertEquals(keys, list(kmv.getIterator()));

		kmv.clear();
		assertFalse(kmv.getIterator().hasNext());
		kmv.close();
	}

	/**
	 * 100 distinct values fill more than one 64-record segment; everything reads back after
	 * reopen, and clear leaves nothing.
	 */
	@Test
	public void reopenAndClear() throws Exception {
		KeyMultiValueManager kmv = open(true, "kmv-reopen");
		for (int i = 0; i < 100; i++)
			kmv.add("key" + i % 10, "value" + i);
		kmv.close();

		kmv = open(false, "kmv-reopen");
		for (int k = 0; k < 10; k++) {
			String[] values = kmv.getVaule("key" + k);
			assertEquals(10, values.length);
			for (int i = 0; i < 10; i++)
				assertEquals("value" + (k + i * 10), values[i]);
		}
		kmv.clear();
		assertNull(kmv.getVaule("key1"));
		kmv.close();

		kmv = open(false, "kmv-reopen");
		assertNull(kmv.getVaule("key1"));
		kmv.close();
	}
}
