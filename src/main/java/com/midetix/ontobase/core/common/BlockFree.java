package com.midetix.ontobase.core.common;

import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

/**
 * A block of the B+ tree's free list: a count and a link to the next free block, then the freed
 * node ids, 4 bytes each.
 */
public class BlockFree implements Block {
	/**
	 * count sits at offset 0 and link at offset 4, 4 bytes each.
	 */
	private static final int headerLength = 8;

	private byte[] data;
	private int id;
	private int count;
	private int link;
	private boolean change;

	public BlockFree(int id, int length) {
		this.id = id;
		this.data = new byte[length];
		this.count = 0;
		// -1 ends the chain; 0 would lead to node 0.
		this.link = -1;
		this.change = true;
	}

	public BlockFree(int id, int length, byte[] data) throws CoreException {
		this.id = id;
		setData(data);
	}

	/**
	 * Entry 3 starts at 8 + 3 * 4 = 20.
	 */
	private int getOffset(int index) {
		return headerLength + index * 4;
	}

	/**
	 * Takes out the last freed id; negative when the block holds none.
	 */
	public int getFree() {
		if (count == 0)
			return -1;
		count--;
		change = true;
		// Last in, first out: the id handed out is the one added last.
		return ByteArrayUtil.readInt(data, getOffset(count));
	}

	/**
	 * False when the block is full.
	 */
	public boolean addFree(int freeID) {
		// The entry at count ends where entry count + 1 would start; a 4096-byte block holds (4096
		// - 8) / 4 = 1022 ids.
		if (getOffset(count + 1) > data.length)
			return false;
		ByteArrayUtil.writeInt(data, getOffset(count), freeID);
		count++;
		change = true;
		return true;
	}

	public int getCount() {
		return count;
	}

	public int getLink() {
		return link;
	}

	public void setLink(int link) {
		this.link = link;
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
		// count and link are kept in fields and reach the array only here, just before a
		// write-back.
		ByteArrayUtil.writeInt(data, 0, count);
		ByteArrayUtil.writeInt(data, 4, link);
		return new ByteVector(data, 0, data.length);
	}

	/**
	 * The block keeps the given array and writes into it, and the changed flag is left as it was.
	 */
	public void setData(byte[] data) throws CoreException {
		this.data = data;
		count = ByteArrayUtil.readInt(data, 0);
		link = ByteArrayUtil.readInt(data, 4);
	}

	public boolean getChanged() {
		return change;
	}

	public void setChanged(boolean changed) {
		this.change = changed;
	}
}
