package com.midetix.ontobase.core.common;

import com.midetix.ontobase.core.common.divisible.DivisibleRandomAccessFile;
import com.midetix.ontobase.core.util.vector.ByteVector;

import java.io.IOException;

/**
 * Fixed-size blocks after a header, on a DivisibleRandomAccessFile: block id N sits at
 * headerLength + N * blockLength.
 */
public class BlockFile {
	private final DivisibleRandomAccessFile file;
	private final int headerLength;
	private final int blockLength;

	/**
	 * create=true empties any existing parts; create=false throws when the file is missing.
	 */
	public BlockFile(boolean create, String name, int divSize, int headerLength, int blockLength)
			throws CoreException {
		try {
			file = new DivisibleRandomAccessFile(create, name, "rw", divSize);
		} catch (IOException e) {
			throw new CoreException(e);
		}
		this.headerLength = headerLength;
		this.blockLength = blockLength;
	}

	private long getPosition(int id) {
		// Widened to long before multiplying: id 600000 with blockLength 4096 gives 2457600000,
		// past the int range.
		return headerLength + (long) id * blockLength;
	}

	public void readHeader(ByteVector header) throws CoreException {
		// The header always starts at position 0 and fills the caller's vector over its len bytes.
		byte[] h = read(0, header.len);
		System.arraycopy(h, 0, header.array, header.off, header.len);
	}

	public void writeHeader(ByteVector header) throws CoreException {
		write(header, 0);
	}

	/**
	 * A new array on every call, since the blocks keep the array they are given.
	 */
	public byte[] read(int id) throws CoreException {
		return read(getPosition(id), blockLength);
	}

	public void write(Block block) throws CoreException {
		write(block.getData(), getPosition(block.getID()));
		// Cleared only after the write returned, so a CoreException leaves the block marked
		// changed.
		block.setChanged(false);
	}

	/**
	 * Reads len bytes at an absolute position; bytes past the end of the file stay zero.
	 */
	public byte[] read(long pos, int len) throws CoreException {
		// A fresh array starts zeroed, which is why bytes past the end of the file read as zero.
		byte[] data = new byte[len];
		try {
			file.seek(pos);
			file.read(data, 0, len);
		} catch (IOException e) {
			throw new CoreException(e);
		}
		return data;
	}

	public void write(ByteVector data, long pos) throws CoreException {
		try {
			file.seek(pos);
			file.write(data.array, data.off, data.len);
		} catch (IOException e) {
			throw new CoreException(e);
		}
	}

	/**
	 * The file stays usable after clear, starting empty at position 0.
	 */
	public void clear() throws CoreException {
		try {
			file.clear();
		} catch (IOException e) {
			throw new CoreException(e);
		}
	}

	public void close() throws CoreException {
		try {
			file.close();
		} catch (IOException e) {
			throw new CoreException(e);
		}
	}

	public void remove() throws CoreException {
		try {
			file.remove();
		} catch (IOException e) {
			throw new CoreException(e);
		}
	}
}
