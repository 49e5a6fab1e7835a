package com.midetix.ontobase.core.common.divisible;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One logical random-access file kept as parts of at most divSize bytes: the first part is the
 * name itself, then name.1, name.2 and so on. Parts are opened when first touched, so the file
 * still answers after close().
 */
public class DivisibleRandomAccessFile {
	private final String name;
	private final String mode;
	private final int divSize;
	/**
	 * Slot i holds part i, or null until that part is first touched.
	 */
	private final List<RandomAccessFile> parts = new ArrayList<RandomAccessFile>();
	private long pos;

	public DivisibleRandomAccessFile(boolean create, String name, String mode, int divSize) throws IOException {
		this.name = name;
		this.mode = mode;
		this.divSize = divSize;

		if (create) {
			clear();
		} else if (!new File(name).exists()) {
			throw new FileNotFoundException(name);
		}
	}

	private File partFile(int index) {
		return new File(index == 0 ? name : name + "." + index);
	}

	private RandomAccessFile part(int index) throws IOException {
		while (parts.size() <= index)
			parts.add(null);
		RandomAccessFile raf = parts.get(index);
		if (raf == null) {
			raf = new RandomAccessFile(partFile(index), mode);
			parts.set(index, raf);
		}
		return raf;
	}

	public void seek(long pos) {
		// Only records the position; nothing touches the disk until read or write.
		this.pos = pos;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Fills the buffer across parts as far as the data goes; -1 only when nothing is left.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			// Position 25 with divSize 10 is part 2, byte 5.
			int index = (int) (pos / divSize);
			int inPart = (int) (pos % divSize);
			// A part with no file on disk ends the data; opening it here in "rw" mode would create
			// it.
			if (index >= parts.size() || parts.get(index) == null) {
				if (!partFile(index).exists())
					break;
			}
			RandomAccessFile raf = part(index);
			raf.seek(inPart);
			// One call never reads across a part boundary.
			int n = Math.min(len - total, divSize - inPart);
			int r = raf.read(b, off + total, n);
			if (r <= 0)
				break;
			total += r;
			pos += r;
			// A short read means this part ends before divSize, so no later part holds data.
			if (r < n)
				break;
		}
		// -1 only when nothing at all was read, as RandomAccessFile answers at end of file.
		return (total == 0 && len > 0) ? -1 : total;
	}

	/**
	 * Parts before the one written are filled out to divSize, so a gap reads as zeros.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int index = (int) (pos / divSize);
			int inPart = (int) (pos % divSize);
			// For a write at 25 with divSize 10, parts 0 and 1 grow to 10 bytes each so that
			// position 20 falls where part 2 begins.
			for (int i = 0; i < index; i++) {
				if (part(i).length() < divSize)
					part(i).setLength(divSize);
			}
			RandomAccessFile raf = part(index);
			raf.seek(inPart);
			int n = Math.min(len, divSize - inPart);
			raf.write(b, off, n);
			off += n;
			len -= n;
			pos += n;
		}
	}

	public long length() {
		int count = 0;
		while (partFile(count).exists())
			count++;
		if (count == 0)
			return 0;
		// Full parts before the last, plus the last part's own length: 6 bytes at 25 with divSize
		// 10 give 3 * 10 + 1 = 31.
		return (long) (count - 1) * divSize + partFile(count - 1).length();
	}

	public void clear() throws IOException {
		remove();
		// Opening part 0 in "rw" mode creates it, so the file exists and is empty after clear.
		part(0);
	}

	public void close() throws IOException {
		for (RandomAccessFile raf : parts) {
			if (raf != null)
				raf.close();
		}
		// Dropping the handles lets part() reopen each part when it is next touched.
		parts.clear();
	}

	public void remove() throws IOException {
		close();
		// Deletes name, name.1 and so on up to the first part that cannot be deleted.
		for (int i = 0; partFile(i).delete(); i++)
			;
	}
}
