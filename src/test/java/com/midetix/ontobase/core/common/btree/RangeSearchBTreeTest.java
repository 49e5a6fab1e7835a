/*
 * Checks findRange over a fixed-node tree: inclusive bounds, bounds that fall between keys,
 * walking past deleted keys and an emptied leaf, and the same ranges after reopen. The range
 * helper drains the iterator and then confirms it stays exhausted.
 */
package com.midetix.ontobase.core.common.btree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RangeSearchBTreeTest {
	static List<Long> range(RangeSearchBTree tree, long min, long max) throws CoreException {
		List<Long> keys = new ArrayList<Long>();
		RangeSearchBTreeIterator iter = tree.findRange(ByteArrayUtil.longToByte(min), ByteArrayUtil.longToByte(max));
		while (iter.hasNext())
			keys.add(ByteArrayUtil.readLong(iter.next(), 0));
		assertFalse(iter.hasNext());
		// Once exhausted, next() answers null rather than throwing.
		assertNull(iter.next());
		return keys;
	}

	static List<Long> expected(long min, long max, long step) {
		List<Long> keys = new ArrayList<Long>();
		for (long k = min; k <= max; k += step)
			keys.add(k);
		return keys;
	}

	/**
	 * Even keys 0..5998 over several leaves; bounds are inclusive, a gap left by deletes and an
	 * empty last leaf are walked past, and the range survives reopen.
	 */
	@Test
	public void findRange() throws CoreException {
		String name = "target/rangetree";
		BTreeNodeFactory factory = new BTreeFixedNodeFactory(4096, 8, 4);
		RangeSearchBTree tree = new RangeSearchBTree(true, name, BTreeTest.DIV_SIZE, BTreeTest.CACHE_SIZE, factory);
		for (int i = 0; i < 3000; i++) {
			// 7919 shares no factor with 3000, so i*7919 mod 3000 visits each of 0..2999 once, out
			// of order; doubling gives even keys 0..5998.
			long k = (i * 7919L) % 3000 * 2;
			tree.insert(ByteArrayUtil.longToByte(k), 0, 8, ByteArrayUtil.intToByte(i), 0, 4);
		}
		assertEquals(expected(100, 5000, 2), range(tree, 100, 5000));
		// The scan starts at 102, the first key not below 101, and stops at 4998, the last not
		// above 4999.
		assertEquals(expected(102, 4998, 2), range(tree, 101, 4999));

		List<Long> kept = expected(0, 5998, 2);
		for (long k = 2000; k < 3000; k += 2) {
			tree.delete(ByteArrayUtil.longToByte(k), 0, 8);
			// remove(Object) with a boxed Long drops that value, not an index.
			kept.remove(k);
		}
		// The last leaf is never merged, so deleting all its keys leaves it empty.
		BTreeNode last = tree.findNode(ByteArrayUtil.longToByte(5998), 0, 8);
		// Deleting from the highest index down keeps the indexes still to visit pointing at their
		// keys.
		for (int i = last.getCount() - 1; i >= 0; i--) {
			kept.remove(ByteArrayUtil.readLong(last.getKey(i), 0));
			tree.delete(last.getKey(i), 0, 8);
		}
		assertEquals(0, last.getCount());
		assertEquals(kept, range(tree, 0, 10000));
		tree.close();

		tree = new RangeSearchBTree(false, name, BTreeTest.DIV_SIZE, BTreeTest.CACHE_SIZE, factory);
		// Keys 2000..2998 were deleted, so this range ends at 1998.
		assertEquals(expected(1900, 1998, 2), range(tree, 1900, 2998));
		assertEquals(kept.subList(kept.indexOf(4000L), kept.size()), range(tree, 4000, 10000));
		tree.close();
	}
}
