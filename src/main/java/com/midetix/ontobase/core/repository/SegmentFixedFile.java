/*
 * Reads fixed-entry pages back from a divisible block file by absolute position and length, not by
 * block id, and wraps the bytes in a SegmentFixed.
 */
package com.midetix.ontobase.core.repository;

import com.midetix.ontobase.core.common.BlockFile;
import com.midetix.ontobase.core.common.CoreException;

/**
 * The NodeSegmentInformation file; pages sit at absolute positions.
 */
public class SegmentFixedFile extends BlockFile {
	public SegmentFixedFile(boolean create, String name, int divSize, int headerLength) throws CoreException {
		// With a block length of 0, positions come from callers, not ids.
		super(create, name, divSize, headerLength, 0);
	}

	public SegmentFixed read(int id, int countPerSegment, int dataLength, long pos, int length) throws CoreException {
		return new SegmentFixed(id, countPerSegment, dataLength, read(pos, length));
	}
}
