package com.midetix.ontobase.core.common;

import com.midetix.ontobase.core.util.vector.ByteVector;

/**
 * A unit of storage kept in a BlockCache and written to a file by id.
 */
public interface Block {
	/**
	 * Bytes this block counts against the BlockCache capacity.
	 */
	int size();

	int getID();

	void setID(int id);

	ByteVector getData() throws CoreException;

	void setData(byte[] data) throws CoreException;

	/**
	 * True while the block holds data not yet written to its file.
	 */
	boolean getChanged();

	void setChanged(boolean changed);
}
