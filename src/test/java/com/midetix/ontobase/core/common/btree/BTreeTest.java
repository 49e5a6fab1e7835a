package com.midetix.ontobase.core.common.btree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.junit.Test;

public class BTreeTest {
	static final int DIV_SIZE = 1024 * 1024 * 1024;
	static final int CACHE_SIZE = 1024 * 1024 * 64;
	static final int COUNT = 5000;

	static byte[] key(int k) {
		// Every key is a multiple of 3, so the 8-byte value 1 used as a missing key below never
		// collides with one.
		return ByteArrayUtil.longToByte(k * 3L);
	}

	static byte[] value(int k) {
		return ByteArrayUtil.intToByte(k);
	}

	/**
	 * Inserts COUNT keys out of order, then checks every BTree job, and reads the tree back
	 * after close.
	 */
	static void exercise(String name, BTreeNodeFactory factory) throws CoreException {
		BTree tree = new BTree(true, name, DIV_SIZE, CACHE_SIZE, factory);
		for (int i = 0; i < COUNT; i++) {
			// 7919 shares no factor with 5000, so k takes every value from 0 to 4999 once, out of
			// order.
			int k = (i * 7919) % COUNT;
			tree.insert(key(k), 0, 8, value(k), 0, 4);
		}
		// 5000 entries no longer fit in one node, so the root must have split at least once.
		assertTrue(tree.getLevel() > 1);

		// checkInsert refuses a key already present and keeps its value, as the find below
		// confirms.
		assertFalse(tree.checkInsert(key(5), 0, 8, value(-1), 0, 4));
		assertArrayEquals(value(5), tree.find(key(5), 0, 8));
		// key(COUNT) was never inserted, so this time checkInsert stores it.
		assertTrue(tree.checkInsert(key(COUNT), 0, 8, value(COUNT), 0, 4));
		assertTrue(tree.exist(key(COUNT), 0, 8));
		assertFalse(tree.exist(ByteArrayUtil.longToByte(1), 0, 8));

		// Odd keys get negated values and multiples of 4 are deleted, so the checks after reopen
		// tell kept, updated and deleted keys apart.
		for (int k = 1; k < COUNT; k += 2)
			tree.update(key(k), 0, 8, value(-k), 0, 4);
		for (int k = 0; k < COUNT; k += 4)
			tree.delete(key(k), 0, 8);
		tree.close();

		// create=false: everything below must come back from what close wrote.
		tree = new BTree(false, name, DIV_SIZE, CACHE_SIZE, factory);
		for (int k = 0; k < COUNT; k++) {
			byte[] found = tree.find(key(k), 0, 8);
			if (k % 4 == 0)
				assertNull(found);
			else
				assertArrayEquals(value(k % 2 == 1 ? -k : k), found);
		}
		assertArrayEquals(value(COUNT), tree.find(key(COUNT), 0, 8));
		tree.close();
	}

	@Test
	public void fixedNodes() throws CoreException {
		exercise("target/btree-fixed", new BTreeFixedNodeFactory(4096, 8, 4));
	}

	@Test
	public void variableNodes() throws CoreException {
		exercise("target/btree-variable", new BTreeVariableNodeFactory(4096));
	}

	@Test
	public void variableKeyNodes() throws CoreException {
		exercise("target/btree-variablekey", new BTreeVariableKeyNodeFactory(4096, 4));
	}

	/**
	 * Node layouts longer than 32768 bytes hold offsets above the signed short range.
	 */
	@Test
	public void largeVariableNodes() throws CoreException {
		exercise("target/btree-variable-large", new BTreeVariableNodeFactory(40000));
		exercise("target/btree-variablekey-large", new BTreeVariableKeyNodeFactory(40000, 4));
	}

	/**
	 * Appends go on after flush and after reopen, into the leaf that the cache writes back.
	 */
	@Test
	public void appendAfterFlushAndReopen() throws CoreException {
		String name = "target/btree-append";
		BTreeNodeFactory factory = new BTreeFixedNodeFactory(4096, 8, 4);
		BTree tree = new BTree(true, name, DIV_SIZE, CACHE_SIZE, factory);
		// Flushes while the root is still the only leaf, and after it has split.
		for (int k = 0; k < 610; k++) {
			if (k % 100 == 50)
				tree.flush();
			tree.append(key(k), 0, 8, value(k), 0, 4);
		}
		assertArrayEquals(value(609), tree.find(key(609), 0, 8));
		assertArrayEquals(value(60), tree.find(key(60), 0, 8));
		tree.close();

		tree = new BTree(false, name, DIV_SIZE, CACHE_SIZE, factory);
		for (int k = 610; k < 1000; k++)
			tree.append(key(k), 0, 8, value(k), 0, 4);
		tree.close();

		tree = new BTree(false, name, DIV_SIZE, CACHE_SIZE, factory);
		for (int k = 0; k < 1000; k++)
			assertArrayEquals(value(k), tree.find(key(k), 0, 8));
		tree.close();
	}

	/**
	 * Inserts 3000 random keys of 1 to 1356 bytes, the most an index entry takes at nodeLen 4096,
	 * with values of valueLen bytes, or of random length up to the leaf's entry limit when
	 * valueLen is negative; finds all of them, also after reopen.
	 */
	static void randomSizes(String name, BTreeNodeFactory factory, int valueLen) throws CoreException {
		Random random = new Random(42);
		Map<ByteBuffer, byte[]> entries = new HashMap<ByteBuffer, byte[]>();
		BTree tree = new BTree(true, name, DIV_SIZE, CACHE_SIZE, factory);
		while (entries.size() < 3000) {
			byte[] key = new byte[1 + random.nextInt(1356)];
			random.nextBytes(key);
			// Value length is at most 1359 minus the key length, so key and value together stay
			// under 1360 bytes; a value may be empty.
			byte[] value = new byte[valueLen < 0 ? random.nextInt(1360 - key.length) : valueLen];
			random.nextBytes(value);
			if (entries.put(ByteBuffer.wrap(key), value) == null)
				tree.insert(key, 0, key.length, value, 0, value.length);
		}
		// Pass 0 checks the tree as built, pass 1 the reopened one; the tree opened at the end of
		// pass 1 is closed after the loop.
		for (int pass = 0; pass < 2; pass++) {
			for (Entry<ByteBuffer, byte[]> e : entries.entrySet())
				assertArrayEquals(e.getValue(), tree.find(e.getKey().array(), 0, e.getKey().capacity()));
			tree.close();
			tree = new BTree(false, name, DIV_SIZE, CACHE_SIZE, factory);
		}
		tree.close();
	}

	@Test
	public void variableNodesLargeEntries() throws CoreException {
		randomSizes("target/btree-variable-random", new BTreeVariableNodeFactory(4096), -1);
	}

	@Test
	public void variableKeyNodesLargeEntries() throws CoreException {
		randomSizes("target/btree-variablekey-random", new BTreeVariableKeyNodeFactory(4096, 4), 4);
	}

	/**
	 * Inserts count random keys of keyLen bytes, or of 1 to 1300 bytes with values of 1 to 40
	 * bytes when keyLen is negative, deletes nine in ten in random order, then finds every kept
	 * key and none of the deleted ones, also after reopen.
	 */
	static void randomDeletes(String name, BTreeNodeFactory factory, int keyLen, int count) throws CoreException {
		Random random = new Random(11);
		Map<ByteBuffer, byte[]> entries = new HashMap<ByteBuffer, byte[]>();
		List<ByteBuffer> keys = new ArrayList<ByteBuffer>();
		BTree tree = new BTree(true, name, DIV_SIZE, CACHE_SIZE, factory);
		while (keys.size() < count) {
			byte[] key = new byte[keyLen < 0 ? 1 + random.nextInt(1300) : keyLen];
			random.nextBytes(key);
			byte[] value = new byte[keyLen < 0 ? 1 + random.nextInt(40) : 4];
			random.nextBytes(value);
			// putIfAbsent keeps the first value, so a key drawn twice is neither listed twice nor
			// inserted again.
			if (entries.putIfAbsent(ByteBuffer.wrap(key), value) == null) {
				keys.add(ByteBuffer.wrap(key));
				tree.insert(key, 0, key.length, value, 0, value.length);
			}
		}
		// Shuffling with the seeded generator keeps the delete order the same on every run.
		Collections.shuffle(keys, random);
		// 3000 keys give 2700 deletes and 300 kept keys.
		int deleted = count * 9 / 10;
		for (ByteBuffer key : keys.subList(0, deleted))
			tree.delete(key.array(), 0, key.capacity());
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < count; i++) {
				ByteBuffer key = keys.get(i);
				byte[] found = tree.find(key.array(), 0, key.capacity());
				if (i < deleted)
					assertNull(found);
				else
					assertArrayEquals(entries.get(key), found);
			}
			tree.close();
			tree = new BTree(false, name, DIV_SIZE, CACHE_SIZE, factory);
		}
		tree.close();
	}

	/**
	 * Deletes from nodes that hold only a few entries, where leaves merge across parents.
	 */
	@Test(timeout = 60000)
	public void deletesFromSmallNodes() throws CoreException {
		// 200-byte keys in 1024-byte nodes leave room for only a few entries per node.
		randomDeletes("target/btree-fixed-delete", new BTreeFixedNodeFactory(1024, 200, 4), 200, 3000);
		randomDeletes("target/btree-variable-delete", new BTreeVariableNodeFactory(4096), -1, 2000);
	}
}
