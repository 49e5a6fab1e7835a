package com.midetix.ontobase.core.repository;

import com.midetix.ontobase.core.common.Block;
import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

import java.util.Arrays;

/**
 * Up to countPerSegment variable-length records: a 4-byte count, then the end offset of each
 * record, 4 bytes a slot, then the records themselves.
 */
public class SegmentVariable implements Block {
	private int id;
	private int countPerSegment;
	private int count;
	private byte[] data;
	// 사용 중인 바이트 수, getData의 길이
	private int length;
	private boolean change;

	public SegmentVariable(int id, int countPerSegment) {
		this.id = id;
		this.countPerSegment = countPerSegment;
		this.count = 0;
		// An empty segment is just the count and the end-offset table: 64 slots make 4 + 64 * 4 =
		// 260 bytes.
		this.length = getStart(0);
		this.data = new byte[length];
		this.change = true;
	}

	public SegmentVariable(int id, int countPerSegment, byte[] data) throws CoreException {
		this.id = id;
		this.countPerSegment = countPerSegment;
		setData(data);
	}

	private int getEnd(int slot) {
		return ByteArrayUtil.readInt(data, 4 + slot * 4);
	}

	private int getStart(int slot) {
		// Slot 0 starts right after the table; every other slot starts where the one before it
		// ended.
		return slot == 0 ? 4 + countPerSegment * 4 : getEnd(slot - 1);
	}

	/**
	 * False when the segment already holds countPerSegment records.
	 */
	public boolean add(byte[] b, int off, int len) {
		if (count == countPerSegment)
			return false;
		if (length + len > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, length + len));
		System.arraycopy(b, off, data, length, len);
		length += len;
		// End offsets are absolute in data: with 64 slots, a first record of 10 bytes ends at 270.
		ByteArrayUtil.writeInt(data, 4 + count * 4, length);
		count++;
		change = true;
		return true;
	}

	/**
	 * index is the repository-wide record index; its slot here is index % countPerSegment.
	 */
	public ByteVector get(int index) {
		int slot = index % countPerSegment;
		// null for a slot that holds no record yet.
		if (slot >= count)
			return null;
		int start = getStart(slot);
		return new ByteVector(data, start, getEnd(slot) - start);
	}

	public int size() {
		// The bytes in use rather than the array length, so the cache counts only those.
		return length;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public ByteVector getData() throws CoreException {
		ByteArrayUtil.writeInt(data, 0, count);
		return new ByteVector(data, 0, length);
	}

	public void setData(byte[] data) throws CoreException {
		this.data = data;
		count = ByteArrayUtil.readInt(data, 0);
		// The last record's end is the used length; the array given may be longer than that.
		length = count == 0 ? getStart(0) : getEnd(count - 1);
	}

	public boolean getChanged() {
		return change;
	}

	public void setChanged(boolean changed) {
		this.change = changed;
	}
}
