/*
 * Persists a namespace-prefix mapping, inherited from Jena's PrefixMappingImpl, to a single file
 * named with the suffix .prefix. The file holds a 12-byte header with the entry count and the byte
 * length of the string data. The prefix and URI strings follow back to back, then a table with one
 * pair of int byte lengths per entry. A new file is seeded with the rdf, rdfs, xsd and owl
 * prefixes and saved at once; an existing file is read into the inherited maps. Changes reach the
 * file only through flush.
 */
package com.midetix.ontobase.core.repository;

import com.hp.hpl.jena.shared.impl.PrefixMappingImpl;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.common.divisible.DivisibleRandomAccessFile;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class PrefixMappingManager extends PrefixMappingImpl {
	/**
	 * Header layout: count int at offset 0, length long at offset 4.
	 */
	private final int headerLength = 12;

	// 현재 데이터 개수
	private int count;
	// 현재 데이터 길이 헤더,데이터 크기 제외
	private long length;
	private DivisibleRandomAccessFile draf;
	/**
	 * Base file name only, without directories, as returned by getName.
	 */
	private String name;

	public PrefixMappingManager(boolean create, String name, int divSize)
			throws CoreException {
		try {
			String fName = name + ".prefix";
			this.name = new File(fName).getName();
			draf = new DivisibleRandomAccessFile(create, fName, "rw", divSize);

			init();

			if (create) {
				setDefaultPrefix();
				flush();
			} else {
				readHeader();
				load();
			}
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	private void setDefaultPrefix() {
		setNsPrefix("rdf", RDF.getURI());
		setNsPrefix("rdfs", RDFS.getURI());
		setNsPrefix("xsd", "http://www.w3.org/2001/XMLSchema#");
		setNsPrefix("owl", OWL.getURI());
	}

	private void init() throws CoreException {
		count = 0;
	}

	private void readHeader() throws CoreException {
		try {
			byte[] header = new byte[headerLength];

			draf.seek(0);
			draf.read(header);

			count = ByteArrayUtil.readInt(header, 0);
			length = ByteArrayUtil.readLong(header, 4);
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	private void writeHeader() throws CoreException {
		try {
			byte[] header = new byte[headerLength];

			ByteArrayUtil.writeInt(header, 0, count);
			ByteArrayUtil.writeLong(header, 4, length);

			draf.seek(0);
			draf.write(header, 0, header.length);
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	/**
	 * Reads the length table first, from just past the string data. It then walks the data from
	 * offset headerLength, cutting out each prefix and URI by the table's byte lengths and
	 * registering the pair with setNsPrefix. A short read of either area raises a CoreException.
	 */
	private void load() throws CoreException {
		try {
			readHeader(); // 먼저 헤더를 읽는다.

			if (count <= 0) {
				return;
			}

			// Eight bytes per entry: the prefix byte length, then the URI byte length.
			byte[] dataLen = new byte[count * 8];
			int result = 0;
			draf.seek(headerLength + length);
			
			result = draf.read(dataLen, 0, dataLen.length);
			if (result == -1 || result != dataLen.length) {
				throw new CoreException(30100);
			}

			int readCount = 0;
			
			draf.seek(headerLength);
			byte[] data = null;
			
			while(true) {
				// Data is read in chunks of at most Integer.MAX_VALUE bytes, the largest Java
				// array. length is reduced by each full chunk until the rest fits.
				if (length <= Integer.MAX_VALUE) {
					data = new byte[(int) length];
				} else {
					data = new byte[Integer.MAX_VALUE];
				}

				int len = data.length;
				result = draf.read(data, 0, len);

				if (result == -1 || result != len) {
					throw new CoreException(30101);
				}
				
				int read = 0;
				
				while (read < len) {
					int prefixLen = ByteArrayUtil.readInt(dataLen, readCount * 8);
					int uriLen = ByteArrayUtil.readInt(dataLen, readCount * 8 + 4);
					String prefix = ByteArrayUtil.readString(data, read, prefixLen);
					read += prefixLen;
					String uri = ByteArrayUtil.readString(data, read, uriLen);
					read += uriLen;
					setNsPrefix(prefix, uri);

					readCount++;
				}
				
				if (length <= Integer.MAX_VALUE) {
					break;
				}
				
				length -= Integer.MAX_VALUE;
			}
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	/**
	 * Rewrites the data and the table from headerLength, then writes the header. An empty mapping
	 * only updates the header with count 0, which load treats as nothing to read.
	 */
	private void save() throws CoreException {
		try {
			count = prefixToURI.size();

			if (count <= 0) {
				writeHeader();
				return;
			}

			int bufferSize = 8192; // 8k
			byte[] dataLen = new byte[count * 8];
			byte[] data = new byte[bufferSize];
			
			int writeCount = 0;
			int write = 0;
			length = 0;

			draf.seek(headerLength);
			
			Iterator<Map.Entry<String, String>> it = prefixToURI.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				String prefix = e.getKey();
				String uri = e.getValue();

				// Two bytes per char. A 3-char prefix and a 40-char URI take 6 and 80 bytes of
				// data plus the 8-byte table pair (6, 80).
				int prefixLen = prefix.length() * 2;
				int uriLen = uri.length() * 2;

				ByteArrayUtil.writeInt(dataLen, writeCount * 8, prefixLen);
				ByteArrayUtil.writeInt(dataLen, writeCount * 8 + 4, uriLen);
				
				// Writes out the 8 KB buffer when the next entry would not fit, adding the written
				// bytes to length.
				if (write + prefixLen + uriLen > data.length) {
					draf.write(data, 0, write);
					length += write;
					write = 0;
				}
				
				ByteArrayUtil.writeString(data, write, prefix);
				write += prefixLen;
				ByteArrayUtil.writeString(data, write, uri);
				write += uriLen;

				writeCount++;
			}

			draf.write(data, 0, write);
			length += write;

			// The table follows the data directly, at headerLength + length, which is where load
			// looks for it.
			draf.write(dataLen, 0, dataLen.length);

			writeHeader();
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Copies this mapping's entries into pre; nothing is written to either file.
	 */
	public void copy(PrefixMappingManager pre) {
		Iterator<Map.Entry<String, String>> it = prefixToURI.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			pre.setNsPrefix(e.getKey(), e.getValue());
		}
	}
	
	/**
	 * Size of the whole file, including header, data and table.
	 */
	public long length() throws CoreException {
		try {
			return draf.length();
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	public void flush() throws CoreException {
		save();
	}

	/**
	 * Empties the file and both inherited maps, then writes a header with count 0.
	 */
	public void clear() throws CoreException {
		try {
			draf.clear();
			prefixToURI.clear();
			URItoPrefix.clear();
			init();
			writeHeader();
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	/**
	 * Only closes the file, so unsaved mapping changes need a flush beforehand.
	 */
	public void close() throws CoreException {
		try {
			draf.close();
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

}
