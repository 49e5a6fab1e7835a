/*
 * Maps a string key to an array of ints, all held in one B-tree whose file is the given name plus
 * ".intValueBtree". checkInsert packs the ints four bytes each, in order, into one value and hands
 * it to the tree. find reads them back four bytes at a time, so the array comes back in the order
 * it was stored. The lock covers only flush and close.
 */
package com.midetix.ontobase.core.mvaule;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.common.btree.BTree;
import com.midetix.ontobase.core.common.btree.BTreeVariableNodeFactory;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;

import java.util.concurrent.locks.ReentrantLock;

/**
 * key:String value:int...n
 */
public class IntValueBtree {
	private BTree keyTr;
	private ReentrantLock lock;

	public IntValueBtree(boolean create, String name, int divSize,
			int countPerSegment, int cacheSize, int nodeLen)
			throws CoreException {
		String indexName = name + ".intValueBtree";
		this.keyTr = new BTree(create, indexName, divSize, cacheSize,
				new BTreeVariableNodeFactory(nodeLen));
		this.lock = new ReentrantLock();
	}

	/**
	 * Each int takes this many bytes in a stored value, so a value of n ints is 4n bytes long.
	 */
	final int INT_BYTE_SIZE = 4;

	public void checkInsert(final String _key, final int[] values)
			throws CoreException {
		byte[] key = ByteArrayUtil.stringToByte(_key);
		// For values {7, 9} the buffer is 8 bytes, with 7 written at offset 0 and 9 at offset 4;
		// an empty array stores a zero-length value.
		byte[] value = new byte[values.length * INT_BYTE_SIZE];
		for (int i = 0; i < values.length; i++) {
			ByteArrayUtil.writeInt(value, i * INT_BYTE_SIZE, values[i]);
		}
		keyTr.checkInsert(key, 0, key.length, value, 0, value.length);
	}


	/**
	 * Returns null when the key was never stored.
	 */
	public int[] find(final String _key) throws CoreException {
		byte[] key = ByteArrayUtil.stringToByte(_key);
		byte[] value = keyTr.find(key, 0, key.length);
		if (value == null)
			return null;
		// The byte length divided by four gives the int count; for example, 12 bytes give 3 ints.
		int[] result = new int[value.length / INT_BYTE_SIZE];
		int cnt = 0;
		for (int idx = 0; idx < value.length; idx += INT_BYTE_SIZE) {
			result[cnt++] = ByteArrayUtil.readInt(value, idx);
		}
		return result;
	}


	public boolean exist(final String _key) throws CoreException {
		byte[] key = ByteArrayUtil.stringToByte(_key);
		return keyTr.exist(key, 0, key.length);
	}


	public void close() throws CoreException {
		// flush takes and releases the same lock before close locks again to close the tree.
		flush();
		lock.lock();
		try {
			keyTr.close();
		} finally {
			lock.unlock();
		}
	}


	public void flush() throws CoreException {
		lock.lock();
		try {
			keyTr.flush();
		} finally {
			lock.unlock();
		}
	}
}
