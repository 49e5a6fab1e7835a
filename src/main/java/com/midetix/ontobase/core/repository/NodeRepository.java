/*
 * Stores variable-length byte records under sequential integer node IDs that start at 1. Records
 * are grouped into segments that are written to a data file, while a NodeSegmentInformation index
 * keeps each saved segment's file position and size. add appends to an in-memory last segment;
 * when that segment refuses a record, it is saved through the index and a new one is started. get
 * maps an ID to its segment and reads it from the last segment or from a cache of loaded ones.
 * flush writes the unfinished last segment at the index's current end position, so a reopened
 * repository can read it back.
 */
package com.midetix.ontobase.core.repository;

import com.midetix.ontobase.core.common.Block;
import com.midetix.ontobase.core.common.BlockCache;
import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

import java.io.File;

public class NodeRepository {
	/**
	 * Header holds nid as an int at offset 0 and countPerSegment as a short at offset 4. The index
	 * is given this length as its starting data position, so the first saved segment is written
	 * right after the header.
	 */
	private final int headerLength = 6;

	private int countPerSegment;
	private int nid;
	private NodeSegmentInformation info;
	private BlockCache cache;
	private SegmentVariableFile file;
	private SegmentVariable lastSegment;
	private ByteVector header;
	private String[] subFileNames;

	public NodeRepository(boolean create, String name, int divSize, int countPerSegment, int cacheSize)
			throws CoreException {
		this.countPerSegment = countPerSegment;
		String iName = name + ".info";
		info = new NodeSegmentInformation(create, iName, divSize, cacheSize, headerLength);

		cache = new BlockCache(cacheSize);
		file = new SegmentVariableFile(create, name, divSize, headerLength);
		byte[] h = new byte[headerLength];
		header = new ByteVector(h, 0, h.length);

		// When an existing repository is opened, the countPerSegment stored in the header replaces
		// the constructor argument.
		if (create) {
			initHeader();
		} else {
			readHeader();
		}

		setLastSegment();

		subFileNames = new String[] {new File(name).getName(), new File(iName).getName()};
		
		// A new repository starts with a one-byte record, which uses up node ID 1.
		if (create)
			add(new byte[1], 0, 1);
	}

	private void initHeader() throws CoreException {
		nid = 0;

		writeHeader();
	}

	private void readHeader() throws CoreException {
		file.readHeader(header);
		nid = ByteArrayUtil.readInt(header.array, header.off);
		countPerSegment = ByteArrayUtil.readShort(header.array, header.off + 4);
	}

	private void writeHeader() throws CoreException {
		ByteArrayUtil.writeInt(header.array, header.off, nid);
		ByteArrayUtil.writeShort(header.array, header.off + 4, countPerSegment);

		file.writeHeader(header);
	}

	/**
	 * With no IDs handed out there is nothing stored, so a fresh segment is made. Otherwise the
	 * partial segment saved by the last flush is read from the index's end position and length.
	 */
	private void setLastSegment() throws CoreException {
		if (nid <= 0) {
			lastSegment = createSegment(); // 첫번재 세그먼트
		} else {
			long pos = info.getDynamicSegmentPosition();
			int len = info.getDynamicSegmentLength();
			// id 는 -1로 임시로 부여한다. 이유는 입력이 되면서 file에 들어가면서 부여된다.
			lastSegment = file.read(-1, countPerSegment, pos, len);
		}
	}

	/**
	 * Returns a saved segment by index, reading it on a cache miss from the position and length in
	 * its 12-byte index entry (long position at 0, int length at 8). If the cache evicts a changed
	 * segment, that segment is first written back to its own recorded position.
	 */
	private SegmentVariable loadSegment(int id) throws CoreException {
		SegmentVariable segment = (SegmentVariable) cache.get(id);

		if (segment == null) {
			ByteVector v = info.getInfo(id);
			long pos = ByteArrayUtil.readLong(v.array, v.off);
			int len = ByteArrayUtil.readInt(v.array, v.off + 8);

			segment = file.read(id, countPerSegment, pos, len);

			Block deleted = cache.put(id, segment);

			if (deleted != null && deleted.getChanged() == true) {
				v = info.getInfo(deleted.getID());
				pos = ByteArrayUtil.readLong(v.array, v.off);

				file.write(deleted.getData(), pos);
			}
		}

		return segment;
	}

	private SegmentVariable createSegment() throws CoreException {
		return new SegmentVariable(-1, countPerSegment);
	}

	/**
	 * IDs are 1-based, so callers pass nodeID - 1. With countPerSegment 100, node 150 gives index
	 * 149 and segment 1.
	 */
	private int getSegmentID(int nodeID) {
		return nodeID / countPerSegment;
	}

	private int createNodeID() throws CoreException {
		// The check runs before the increment, so nid never wraps to a negative value.
		if (nid == Integer.MAX_VALUE) {
			throw new CoreException("더이상 아이디를 추가할 수 없습니다.");
		}

		return ++nid;
	}

	private void saveSegment() throws CoreException {
		long pos = info.addSegment(lastSegment.size());
		file.write(lastSegment.getData(), pos);
	}

	/**
	 * The index does not advance its end position for this write, so each flush overwrites the
	 * same spot, and the next full segment saved by add lands there too.
	 */
	private void saveDynamicSegment() throws CoreException {
		long pos = info.addDynamicSegment(lastSegment.size());

		file.write(lastSegment.getData(), pos);
	}

	public String[] getSubFileNames() {
		return subFileNames;
	}
	
	/**
	 * The ID that the next successful add will return.
	 */
	public int getNextID() {
		return nid + 1;
	}
	
	/**
	 * Returns the new record's ID. When the last segment rejects the record, that segment is saved
	 * to the file and the record goes into a new empty segment.
	 */
	public int add(byte[] data, int off, int len) throws CoreException {
		if (lastSegment.add(data, off, len) == false) {
			saveSegment();

			lastSegment = createSegment();
			lastSegment.add(data, off, len);
		}

		return createNodeID();
	}

	public ByteVector get(int nodeID) throws CoreException {
		int sid;
		
		sid = getSegmentID(nodeID - 1);
		
		// Segments up to the index's last saved ID are on file; the one right after it is the
		// in-memory last segment. For example, with saved segments 0 and 1 (last ID 1) and 100
		// records per segment, node 250 maps to segment 2 and is served from memory.
		if (sid == info.getLastSegmentID() + 1) {
			return lastSegment.get(nodeID - 1);
		}

		SegmentVariable segment = loadSegment(sid);
		return segment.get(nodeID - 1);
	}

	/**
	 * Order: the unfinished segment's data goes first, then the nid header, then the index, whose
	 * flush persists the dynamic segment length recorded by saveDynamicSegment.
	 */
	public void flush() throws CoreException {
		saveDynamicSegment();
		writeHeader();
		info.flush();
	}

	public void cacheClear() throws CoreException {
		cache.clear();
	}

	/**
	 * Empties both files and resets nid to 0 with a fresh last segment, so the next add returns ID
	 * 1.
	 */
	public void clear() throws CoreException {
		cache.clear();

		file.clear();
		info.clear();

		initHeader();
		setLastSegment();
	}

	public void close() throws CoreException {
		flush();
		cache.clear();

		file.close();

		info.close();
	}

	/**
	 * close runs first, so all data is flushed and both files are closed before they are removed.
	 */
	public void closeAndRemove() throws CoreException {
		close();
		info.remove();
		file.remove();
	}
}
