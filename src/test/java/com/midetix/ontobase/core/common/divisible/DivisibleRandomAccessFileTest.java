/*
 * Exercises DivisibleRandomAccessFile directly and under a BTree: data split over parts survives
 * reopen, a write past the end leaves zeros before it, reads stop at the end, clear removes parts,
 * and opening a missing file without create fails.
 */
package com.midetix.ontobase.core.common.divisible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midetix.ontobase.core.common.btree.BTree;
import com.midetix.ontobase.core.common.btree.BTreeFixedNodeFactory;
import com.midetix.ontobase.core.common.btree.BTreeNodeFactory;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;

public class DivisibleRandomAccessFileTest {
	/**
	 * A tree whose 4096-byte nodes straddle 3000-byte parts reads every key back after reopen.
	 */
	@Test
	public void storeAcrossParts() throws Exception {
		String name = "target/divided-tree";
		BTreeNodeFactory factory = new BTreeFixedNodeFactory(4096, 8, 4);
		BTree tree = new BTree(true, name, 3000, 1024 * 1024, factory);
		for (int k = 0; k < 2000; k++)
			tree.insert(ByteArrayUtil.longToByte(k), 0, 8, ByteArrayUtil.intToByte(k), 0, 4);
		tree.close();
		// With 3000-byte parts, a part named .3 exists only once data reaches byte 9000.
		assertTrue(new File(name + ".3").exists());

		tree = new BTree(false, name, 3000, 1024 * 1024, factory);
		for (int k = 0; k < 2000; k++)
			assertArrayEquals(ByteArrayUtil.intToByte(k), tree.find(ByteArrayUtil.longToByte(k), 0, 8));
		tree.close();
	}

	/**
	 * A write past the end lands in a later part and the gap reads as zeros; a read stops at the
	 * end, then answers -1; clear empties every part.
	 */
	@Test
	public void gapsEndAndClear() throws Exception {
		String name = "target/divided-file";
		DivisibleRandomAccessFile file = new DivisibleRandomAccessFile(true, name, "rw", 10);
		file.seek(25);
		file.write(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6);
		// With parts of 10, position 25 is offset 5 of part 2; parts 0 and 1 are padded to 10
		// bytes, so the length is 20 + 11 = 31.
		assertEquals(31, file.length());
		file.close();

		file = new DivisibleRandomAccessFile(false, name, "rw", 10);
		byte[] b = new byte[8];
		file.seek(18);
		assertEquals(8, file.read(b));
		// Bytes 18..24 are padding zeros and byte 25 holds 1.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, b);
		// Only bytes 26..30 remain, holding 2 to 6, so 5 are read.
		assertEquals(5, file.read(b, 0, 8));
		assertEquals(6, b[4]);
		assertEquals(-1, file.read(b, 0, 8));

		file.clear();
		assertEquals(0, file.length());
		assertTrue(!new File(name + ".1").exists());
		file.remove();
	}

	@Test(expected = FileNotFoundException.class)
	public void openMissing() throws Exception {
		new DivisibleRandomAccessFile(false, "target/divided-missing", "rw", 10);
	}
}
