package com.midetix.ontobase.core.repository;

import com.midetix.ontobase.core.common.Block;
import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

/**
 * A page of countPerSegment entries of dataLength bytes after a 2-byte count, so 2 +
 * countPerSegment * dataLength bytes in all.
 */
public class SegmentFixed implements Block {
	private int id;
	private int countPerSegment;
	private int dataLength;
	private int count;
	private byte[] data;
	private boolean change;

	public SegmentFixed(int id, int countPerSegment, int dataLength) {
		this.id = id;
		this.countPerSegment = countPerSegment;
		this.dataLength = dataLength;
		this.count = 0;
		// 2 count bytes and then the slots: 64 slots of 8 bytes make 514 bytes.
		this.data = new byte[2 + countPerSegment * dataLength];
		this.change = true;
	}

	public SegmentFixed(int id, int countPerSegment, int dataLength, byte[] data) throws CoreException {
		this.id = id;
		this.countPerSegment = countPerSegment;
		this.dataLength = dataLength;
		setData(data);
	}

	private int getOffset(int slot) {
		return 2 + slot * dataLength;
	}

	/**
	 * False when the page is full.
	 */
	public boolean add(byte[] b, int off, int len) {
		if (count == countPerSegment)
			return false;
		// Entries stay in the order they were added.
		System.arraycopy(b, off, data, getOffset(count), len);
		count++;
		change = true;
		return true;
	}

	/**
	 * index is file-wide; its slot in this page is index % countPerSegment.
	 */
	public ByteVector get(int index) {
		// With countPerSegment 64, file-wide index 130 is slot 2, at offset 2 + 2 * dataLength.
		return new ByteVector(data, getOffset(index % countPerSegment), dataLength);
	}

	/**
	 * Keeps the entries up to and including the file-wide index.
	 */
	public void truncate(int index) {
		// Index 130 with 64 entries a page keeps slots 0 to 2, so count becomes 3.
		count = index % countPerSegment + 1;
		change = true;
	}

	public int size() {
		return data.length;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public ByteVector getData() throws CoreException {
		// The count reaches the array only here, just before a write-back.
		ByteArrayUtil.writeShort(data, 0, count);
		return new ByteVector(data, 0, data.length);
	}

	public void setData(byte[] data) throws CoreException {
		// Keeps the given array, and the changed flag is left as it was.
		this.data = data;
		count = ByteArrayUtil.readShort(data, 0);
	}

	public boolean getChanged() {
		return change;
	}

	public void setChanged(boolean changed) {
		this.change = changed;
	}
}
