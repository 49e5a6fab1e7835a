/*
 * Keeps a fixed-size index of 12-byte entries, each a long file position and an int size, one per
 * segment saved by NodeRepository, and hands out the position where each new segment should be
 * written. Entries are grouped 682 to a fixed segment, stored at a computed offset in their own
 * file. The segment holding the newest entry stays in memory as lastSegment, and other segments
 * pass through a block cache. A 20-byte header keeps the newest entry index, the layout sizes, the
 * next free data position and the length of the unfinished dynamic segment.
 */
package com.midetix.ontobase.core.repository;

import com.midetix.ontobase.core.common.Block;
import com.midetix.ontobase.core.common.BlockCache;
import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

public class NodeSegmentInformation {

	/**
	 * Header layout: id int at 0, countPerSegment short at 4, dataLength short at 6, lastPosition
	 * long at 8, dynamicSegmentLength int at 16.
	 */
	private final int headerLength = 20;

	private int countPerSegment = 682; // ((8192 세그먼트정보 청크) -  2 세그먼트정보데이터크기) / (long 8 + int 4 + byte 0 byte )
	private int dataLength = 12; // dataLength value limit is 32767
	/**
	 * Each stored segment is a 2-byte prefix plus its entries: 2 + 682 * 12 = 8186 bytes.
	 */
	private final int segmentLength = 2 + countPerSegment * dataLength;

	/**
	 * Index of the newest entry; -1 while the index is empty.
	 */
	private int id;
	private BlockCache cache;
	private SegmentFixedFile file;
	private SegmentFixed lastSegment;
	private ByteVector header;
	/**
	 * Next free data-file position. It starts at the value passed in and grows by each saved
	 * segment's size.
	 */
	private long lastPosition;
	private int dynamicSegmentLength;

	/**
	 * 
	 * @param create
	 * @param name
	 * @param divSize
	 * @param cacheSize
	 * @param lastPosition 데이터파일과 합쳐지기 때문에 현재 데이터파일의 length
	 * @throws CoreException
	 */
	public NodeSegmentInformation(boolean create, String name, int divSize,
			int cacheSize, long lastPosition) throws CoreException {
		this.lastPosition = lastPosition; // 데이터의 마지막 위치
		
		cache = new BlockCache(cacheSize);
		file = new SegmentFixedFile(create, name, divSize, headerLength);
		byte[] h = new byte[headerLength];
		header = new ByteVector(h, 0, h.length);

		if (create) {
			initHeader();
		} else {
			readHeader();
		}

		setSegment();
	}

	private void initHeader() throws CoreException {
		id = -1;
		dynamicSegmentLength = 0;
		
		writeHeader();
	}

	private void readHeader() throws CoreException {
		file.readHeader(header);

		id = ByteArrayUtil.readInt(header.array, header.off);
		countPerSegment = ByteArrayUtil.readShort(header.array, header.off + 4);
		dataLength = ByteArrayUtil.readShort(header.array, header.off + 6);
		lastPosition = ByteArrayUtil.readLong(header.array, header.off + 8);
		dynamicSegmentLength = ByteArrayUtil.readInt(header.array, header.off + 16);
	}

	private void writeHeader() throws CoreException {
		ByteArrayUtil.writeInt(header.array, header.off, id);
		ByteArrayUtil.writeShort(header.array, header.off + 4, countPerSegment);
		ByteArrayUtil.writeShort(header.array, header.off + 6, dataLength);
		ByteArrayUtil.writeLong(header.array, header.off + 8, lastPosition);
		ByteArrayUtil.writeInt(header.array, header.off + 16, dynamicSegmentLength);

		file.writeHeader(header);
	}

	/**
	 * Segments sit back to back after the header, so segment 2 starts at 20 + 2 * 8186 = 16392.
	 */
	private long getFilePosition(int sid) {
		return headerLength + ((long) segmentLength) * sid;
	}

	private void setSegment() throws CoreException {
		// With id -1 nothing is recorded yet, so a new segment is created instead of reading one.
		lastSegment = (id < 0) ? createSegment()
				: loadSegment(getSegmentID(id));
	}

	/**
	 * Negative indexes yield null. On a cache miss the segment is read at its computed offset, and
	 * a changed segment evicted by the put is written back before returning.
	 */
	private SegmentFixed loadSegment(int sid) throws CoreException {
		if (sid < 0) {
			return null;
		}
		
		// SegmentFixed 세그먼트정보 캐시
		SegmentFixed segment = (SegmentFixed) cache.get(sid);

		if (segment == null) {
			long pos = getFilePosition(sid);
			segment = file.read(sid, countPerSegment, dataLength, pos,
					segmentLength);

			// flush cache
			Block deleted = cache.put(sid, segment);

			if (deleted != null && deleted.getChanged() == true) {
				pos = getFilePosition(deleted.getID());
				file.write(deleted.getData(), pos);
			}
		}

		return segment;
	}

	private SegmentFixed createSegment() throws CoreException {
		return new SegmentFixed(-1, countPerSegment, dataLength);
	}

	/**
	 * Integer division truncates toward zero, so id -1 maps to segment 0, which is where an empty
	 * lastSegment is saved.
	 */
	private int getSegmentID(int nsid) {
		return nsid / countPerSegment;
	}

	private void saveLastSegment() throws CoreException {
		long pos = getFilePosition(getSegmentID(id));
		file.write(lastSegment.getData(), pos);
	}

	/**
	 * Entries in the same segment as the newest entry are served from lastSegment, because the
	 * copy on file may be out of date.
	 */
	private SegmentFixed getSegment(int nsid) throws CoreException {
		int sid = getSegmentID(nsid);

		if (sid == getSegmentID(id)) {
			return lastSegment;
		}

		return loadSegment(sid);
	}

	public ByteVector getInfo(int nsid) throws CoreException {
		SegmentFixed segment = getSegment(nsid);
		return segment.get(nsid);
	}

	/**
	 * Records the current end position and the given size as a new entry, and returns that
	 * position for the caller to write at. saveLastSegment runs before id++, so a full segment is
	 * saved at the index of the entry it already holds. For example, with lastPosition 6 and size
	 * 500, the entry is (6, 500), 6 is returned and lastPosition becomes 506.
	 */
	public long addSegment(int size) throws CoreException {
		// 마지막 위치를 가져온다.
		long pos = lastPosition;

		// 저장할 정보를 만든다 추가될 위치와 세그먼트의 크기.
		byte[] d = new byte[dataLength];
		ByteArrayUtil.writeLong(d, 0, pos);
		ByteArrayUtil.writeInt(d, 8, size);

		if (lastSegment.add(d, 0, d.length) == false) {
			saveLastSegment(); // 꽉 찬 세그먼트를 저장한다.

			lastSegment = createSegment(); // 데이터가 들어갈 세그먼트를 만들고
			lastSegment.add(d, 0, d.length);
		}

		lastPosition += size; // 앞으로 추가될 위치 더해주기
		id++;

		return pos;
	}

	public long getDynamicSegmentPosition() {
		return lastPosition;
	}

	public int getDynamicSegmentLength() {
		return dynamicSegmentLength;
	}

	/**
	 * Only the size is stored. lastPosition does not move, so the dynamic segment is always
	 * written at the current end and is replaced once a real segment is added there.
	 */
	public long addDynamicSegment(int size) throws CoreException {
		dynamicSegmentLength = size;
		// 현재 위치를 리턴한다.
		return lastPosition;
	}

	public int getLastSegmentID() {
		return id;
	}

	/**
	 * nsid is the number of entries to keep, so the newest kept entry becomes index nsid - 1.
	 */
	public void truncate(int nsid) throws CoreException {
		// Truncating to no entries resets everything.
		if (nsid < 1) {
			clear();
		} else {
			// 캐시를 라이트 한다.
			writeCache();
			// The last segment is saved too, since the kept entries are read back from the file.
			saveLastSegment();

			id = nsid - 1;
			setSegment();
			lastSegment.truncate(nsid - 1);
		}
	}

	/**
	 * Writes every changed cached segment to its computed offset, then empties the cache, so later
	 * loads read from the file.
	 */
	public void writeCache() throws CoreException {
		BlockCache.BlockIterator iter = cache.getIterator();

		while (iter.hasNext()) {
			Block block = iter.next();

			if (block.getChanged() == true) {
				long pos = getFilePosition(block.getID());
				file.write(block.getData(), pos);
			}
		}

		cache.clear();
	}

	/**
	 * Cached segments are written first, then lastSegment, then the header, so the stored id and
	 * positions match the written data.
	 */
	public void flush() throws CoreException {
		writeCache();
		saveLastSegment();
		writeHeader();
	}

	public void cacheClear() throws CoreException {
		cache.clear();
	}

	/**
	 * Empties the file and restarts with id -1, a zero dynamic length and a new empty last
	 * segment.
	 */
	public void clear() throws CoreException {
		cache.clear();

		file.clear();
		initHeader();
		setSegment();
	}

	public void close() throws CoreException {
		flush();
		cache.clear();
		file.close();
	}

	public void remove() throws CoreException {
		file.remove();
	}
}
