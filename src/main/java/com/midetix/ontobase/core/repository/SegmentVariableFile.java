package com.midetix.ontobase.core.repository;

import com.midetix.ontobase.core.common.BlockFile;
import com.midetix.ontobase.core.common.CoreException;

/**
 * The NodeRepository data file; segments sit at the absolute positions that
 * NodeSegmentInformation hands out.
 */
public class SegmentVariableFile extends BlockFile {
	public SegmentVariableFile(boolean create, String name, int divSize, int headerLength) throws CoreException {
		// No fixed block length; segments are read at the position and length the caller passes.
		super(create, name, divSize, headerLength, 0);
	}

	/**
	 * The segment keeps the fresh array that read returns.
	 */
	public SegmentVariable read(int id, int countPerSegment, long pos, int len) throws CoreException {
		return new SegmentVariable(id, countPerSegment, read(pos, len));
	}
}
