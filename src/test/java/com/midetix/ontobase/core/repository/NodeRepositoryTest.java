package com.midetix.ontobase.core.repository;

import static org.junit.Assert.assertEquals;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NodeRepositoryTest {
	static void assertRecords(NodeRepository repository, List<Integer> ids) throws CoreException {
		// Ids are checked in insertion order, so the i-th id must return "record i".
		for (int i = 0; i < ids.size(); i++) {
			ByteVector v = repository.get(ids.get(i));
			assertEquals("record " + i, ByteArrayUtil.readString(v.array, v.off, v.len));
		}
	}

	static int add(NodeRepository repository, String record) throws CoreException {
		byte[] b = ByteArrayUtil.stringToByte(record);
		return repository.add(b, 0, b.length);
	}

	/**
	 * With four records a segment, 40 records save several segments; all read back after
	 * reopen, which keeps the stored count per segment, and records added after reopen too.
	 */
	@Test
	public void addGetReopen() throws CoreException {
		String name = "target/noderep";
		NodeRepository repository = new NodeRepository(true, name, 1024 * 1024, 4, 1024 * 1024);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < 40; i++)
			ids.add(add(repository, "record " + i));
		assertRecords(repository, ids);
		repository.close();

		// Reopens with 99 a segment; records written with 4 a segment still read back.
		repository = new NodeRepository(false, name, 1024 * 1024, 99, 1024 * 1024);
		for (int i = 40; i < 50; i++)
			ids.add(add(repository, "record " + i));
		assertRecords(repository, ids);
		repository.close();

		// Reads records from both earlier runs, including the ten added under 99.
		repository = new NodeRepository(false, name, 1024 * 1024, 4, 1024 * 1024);
		assertRecords(repository, ids);
		repository.close();
	}

	/**
	 * Exactly one saved segment: its records read back after reopen, and the next saved segment
	 * takes its own entry.
	 */
	@Test
	public void oneSavedSegment() throws CoreException {
		String name = "target/noderep-one";
		NodeRepository repository = new NodeRepository(true, name, 1024 * 1024, 64, 1024 * 1024);
		List<Integer> ids = new ArrayList<Integer>();
		// 64 records at 64 a segment: one full segment, nothing left over at close.
		for (int i = 0; i < 64; i++)
			ids.add(add(repository, "record " + i));
		repository.close();

		repository = new NodeRepository(false, name, 1024 * 1024, 64, 1024 * 1024);
		assertRecords(repository, ids);
		// 66 more fill a second segment and start a third: 64 + 64 + 2 = 130.
		for (int i = 64; i < 130; i++)
			ids.add(add(repository, "record " + i));
		assertRecords(repository, ids);
		repository.close();
	}

	/**
	 * Truncating the segment index to two entries, then to one, keeps those entries before and
	 * after reopen.
	 */
	@Test
	public void infoTruncateKeepsEntries() throws CoreException {
		String name = "target/noderep-truncate.info";
		NodeSegmentInformation info = new NodeSegmentInformation(true, name, 1024 * 1024, 1024 * 1024, 6);
		// Three segments, of sizes 100, 101 and 102.
		for (int size = 100; size < 103; size++)
			info.addSegment(size);
		for (int kept = 2; kept > 0; kept--) {
			info.truncate(kept);
			info.close();
			info = new NodeSegmentInformation(false, name, 1024 * 1024, 1024 * 1024, 6);
			// Segment ids count from zero, so keeping n entries leaves n - 1 as the last id.
			assertEquals(kept - 1, info.getLastSegmentID());
			for (int i = 0; i < kept; i++) {
				ByteVector v = info.getInfo(i);
				// The first 8 bytes of an entry hold a long: 6, as passed to the constructor, for
				// entry 0, then the previous entry's value plus its size, so 6 + 100 = 106 for
				// entry 1.
				assertEquals(6 + 100 * i, ByteArrayUtil.readLong(v.array, v.off));
				// Bytes 8 to 11 hold the size given to addSegment.
				assertEquals(100 + i, ByteArrayUtil.readInt(v.array, v.off + 8));
			}
		}
		info.close();
	}
}
