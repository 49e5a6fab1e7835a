/*
 * Stores many string values per string key on disk. Key and value texts are written to their own
 * repositories and given int ids. keyTr maps key text to its key id, which is the repository id
 * times ten, and valueTr maps value text to its value id. rst holds one 8-byte entry per key/value
 * pair, with the key id in the first four bytes and the value id in the last four, so a key's
 * values are fetched by one range search bounded by its key id. Reads go through keyTr, then rst,
 * then valueNr for the text; deletes only remove rst entries.
 */
package com.midetix.ontobase.core.mvaule;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.common.btree.BTree;
import com.midetix.ontobase.core.common.btree.BTreeFixedNodeFactory;
import com.midetix.ontobase.core.common.btree.BTreeNode;
import com.midetix.ontobase.core.common.btree.BTreeVariableKeyNodeFactory;
import com.midetix.ontobase.core.common.btree.RangeSearchBTree;
import com.midetix.ontobase.core.common.btree.RangeSearchBTreeIterator;
import com.midetix.ontobase.core.repository.NodeRepository;
import com.midetix.ontobase.core.util.TreeIterator;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class KeyMultiValueManager {
	/**
	 * 节点存储库
	 */
	private NodeRepository valueNr;
	/**
	 * 节点存储库
	 */
	private NodeRepository keyNr;

	/**
	 * 存储多个值
	 */
	private RangeSearchBTree rst;

	/**
	 * 值的唯一性B树的实现
	 */
	private BTree valueTr;

	/**
	 * 键的唯一性B树的实现
	 */
	private BTree keyTr;

	/**
	 * Length of an rst main key: four bytes of key id then four bytes of value id, so MAX_KEY_LEN
	 * / 2 is the offset of the value id.
	 */
	public static final int MAX_KEY_LEN = 8;
	/**
	 * Sub file names of valueNr, followed by the bare file names, without directories, of the
	 * ".sidx" and ".dikdx" index files; filled in the constructor.
	 */
	private String[] subFileNames;
	private ReentrantLock lock;

	public KeyMultiValueManager(boolean create, String name, int divSize,
			int countPerSegment, int cacheSize, int nodeLen, int keyLen,
			int valueLen) throws CoreException {
		String keyRepName = name + ".krep";
		String repName = name + ".vrep";
		String searchIndexName = name + ".sidx";
		String dupValueIndexName = name + ".divdx";
		String dupKeyIndexName = name + ".dikdx";
		this.valueNr = new NodeRepository(create, repName, divSize,
				countPerSegment, cacheSize);
		this.keyNr = new NodeRepository(create, keyRepName, divSize,
				countPerSegment, cacheSize);
		this.rst = new RangeSearchBTree(create, searchIndexName, divSize,
				cacheSize, new BTreeFixedNodeFactory(nodeLen, keyLen, valueLen));
		this.valueTr = new BTree(create, dupValueIndexName, divSize, cacheSize,
				new BTreeVariableKeyNodeFactory(nodeLen, valueLen));
		this.keyTr = new BTree(create, dupKeyIndexName, divSize, cacheSize,
				new BTreeVariableKeyNodeFactory(nodeLen, valueLen));
		String[] nodeRepNames = valueNr.getSubFileNames();
		int len = nodeRepNames.length;
		subFileNames = new String[len + 2];
		System.arraycopy(nodeRepNames, 0, subFileNames, 0, len);
		subFileNames[len] = new File(searchIndexName).getName();
		subFileNames[len + 1] = new File(dupKeyIndexName).getName();
		this.lock = new ReentrantLock();
	}

	// id * 10
	private int encodeID(int id) throws CoreException {
		// 8·id + 2·id, so repository id 3 becomes key id 30. Key ids are therefore multiples of
		// ten, and the upper bound that find builds, key id plus one, is never itself a key id.
		return (id << 3) + (id << 1);
	}

	private int decodeID(int id) throws CoreException {
		// MV_BUFFER is also ten, so 30 maps back to 3.
		return id / MV_BUFFER;
	}

	/**
	 * Returns the key's encoded id. A new key text is added to keyNr, and its encoded id, as four
	 * bytes, is indexed in keyTr; a known key reuses its stored id. The trimmed value text is
	 * deduplicated the same way through valueTr, so storing "a" under two keys keeps one copy of
	 * "a" in valueNr. Both ids then form the 8-byte main key passed to rst.checkInsert, with the
	 * value id bytes as the entry's value.
	 */
	public int add(String _key, String values) throws Exception {
		int keyId = -1;
		byte[] key = ByteArrayUtil.stringToByte(_key);
		byte[] findkeyID = keyTr.find(key, 0, key.length);
		if (findkeyID == null)// 之前找不重复到key
		{
			keyId = encodeID(keyNr.add(key, 0, key.length));
			findkeyID = ByteArrayUtil.intToByte(keyId);
			keyTr.insert(key, 0, key.length, findkeyID, 0, findkeyID.length);
		} else
		{
			keyId = ByteArrayUtil.readInt(findkeyID, 0);
		}
		byte[] mainkey = new byte[MAX_KEY_LEN];
		// The key id bytes fill the first half of the main key; the value id bytes are copied into
		// the second half below.
		System.arraycopy(findkeyID, 0, mainkey, 0, findkeyID.length);
		if (keyId != -1) {
			// Values are trimmed, so " a " and "a" are the same value text.
			byte[] vb = ByteArrayUtil.stringToByte(values.trim());
			byte[] vFindValueKeyId = valueTr.find(vb, 0, vb.length);
			int valueId = -1;
			if (vFindValueKeyId == null)// 之前找不重复到当前Value
			{
				valueId = valueNr.add(vb, 0, vb.length);
				vFindValueKeyId = ByteArrayUtil.intToByte(valueId);
				valueTr.insert(vb, 0, vb.length, vFindValueKeyId, 0,
						vFindValueKeyId.length);
				valueNr.get(valueId);
			} else
			{
				valueId = ByteArrayUtil.readInt(vFindValueKeyId, 0);
			}

			System.arraycopy(vFindValueKeyId, 0, mainkey, findkeyID.length,
					vFindValueKeyId.length);
			rst.checkInsert(mainkey, 0, MAX_KEY_LEN, vFindValueKeyId, 0,
					vFindValueKeyId.length);
		}
		return keyId;
	}

	/**
	 * Like add, except that every call stores the value as a new entry with a new value id, even
	 * when the same text already exists; the text stays indexed under its first id.
	 */
	public int addDuplicateAllow(String _key, String values) throws Exception {
		int keyId = -1;
		byte[] key = ByteArrayUtil.stringToByte(_key);
		byte[] findkeyID = keyTr.find(key, 0, key.length);
		if (findkeyID == null)// 之前找不重复到key
		{
			keyId = encodeID(keyNr.add(key, 0, key.length));
			findkeyID = ByteArrayUtil.intToByte(keyId);
			keyTr.insert(key, 0, key.length, findkeyID, 0, findkeyID.length);
		} else
		{
			keyId = ByteArrayUtil.readInt(findkeyID, 0);
		}
		byte[] mainkey = new byte[MAX_KEY_LEN];
		System.arraycopy(findkeyID, 0, mainkey, 0, findkeyID.length);
		if (keyId != -1) {
			byte[] vb = ByteArrayUtil.stringToByte(values.trim());
			byte[] vFindValueKeyId = valueTr.find(vb, 0, vb.length);
			int valueId = -1;
			{
				// This block always runs and overwrites the valueTr lookup above, so the main key
				// carries the freshly added value id and one key can hold the same text several
				// times.
				valueId = valueNr.add(vb, 0, vb.length);
				vFindValueKeyId = ByteArrayUtil.intToByte(valueId);
				valueTr.checkInsert(vb, 0, vb.length, vFindValueKeyId, 0,
						vFindValueKeyId.length);
				valueNr.get(valueId);
			}

			System.arraycopy(vFindValueKeyId, 0, mainkey, findkeyID.length,
					vFindValueKeyId.length);
			rst.checkInsert(mainkey, 0, MAX_KEY_LEN, vFindValueKeyId, 0,
					vFindValueKeyId.length);
		}
		return keyId;
	}

	/**
	 * Growth step for the id buffer in findValuesID, and the divisor decodeID uses.
	 */
	public static final int MV_BUFFER = 10;

	/**
	 * Collects the value id of each rst entry in the key's range, in the order the range iterator
	 * returns them. Entries that are not MAX_KEY_LEN bytes long are skipped, and the value id is
	 * read as the int at offset 4.
	 */
	private int[] findValuesID(byte[] idxKey) throws CoreException {
		int[] findIDArray = new int[MV_BUFFER];
		int rstid, rcnt = 0;
		RangeSearchBTreeIterator iter = find(idxKey);
		while (iter.hasNext()) {
			byte[] next = iter.next();
			if (next.length != MAX_KEY_LEN)
				continue;
			rstid = ByteArrayUtil.readInt(next, MAX_KEY_LEN / 2);
			// Grows whenever the count is a multiple of MV_BUFFER, zero included: capacity goes
			// from 10 to 20 before the first id and to 30 at the tenth, so a free slot is always
			// ready.
			if (rcnt % MV_BUFFER == 0) {
				int[] dest = new int[findIDArray.length];
				System.arraycopy(findIDArray, 0, dest, 0, findIDArray.length);
				findIDArray = new int[findIDArray.length + MV_BUFFER];
				System.arraycopy(dest, 0, findIDArray, 0, dest.length);
			}
			findIDArray[rcnt++] = rstid;
		}
		// Cuts the buffer to the real count; a key with no pairs left gives an empty array.
		int[] result = new int[rcnt];
		System.arraycopy(findIDArray, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Builds the range bounds for one key id, reading only the first four bytes of idxKey. min is
	 * the key id followed by a zero value id, and max is the key id plus one followed by a zero
	 * value id. For key id 30 the search runs between (30, 0) and (31, 0). If findRange throws,
	 * the bounds are printed and null is returned.
	 */
	private RangeSearchBTreeIterator find(byte[] idxKey) throws CoreException {
		byte[] keyid = new byte[MAX_KEY_LEN / 2];
		byte[] valueZeroId = new byte[MAX_KEY_LEN / 2];
		ByteArrayUtil.writeInt(valueZeroId, 0, 0);
		System.arraycopy(idxKey, 0, keyid, 0, keyid.length);

		byte[] min = new byte[MAX_KEY_LEN];
		System.arraycopy(keyid, 0, min, 0, keyid.length);
		System.arraycopy(valueZeroId, 0, min, keyid.length, valueZeroId.length);

		int keyID = ByteArrayUtil.readInt(keyid, 0);
		keyID++;
		ByteArrayUtil.writeInt(keyid, 0, keyID);

		byte[] max = new byte[MAX_KEY_LEN];
		System.arraycopy(keyid, 0, max, 0, keyid.length);
		System.arraycopy(valueZeroId, 0, max, keyid.length, valueZeroId.length);

		RangeSearchBTreeIterator iter = null;
		try {
			iter = rst.findRange(min, max);
		} catch (Exception e) {
			e.printStackTrace();
			for (byte b : min)
				System.out.println("min " + b);
			for (byte b : max)
				System.out.println("max " + b);
		}
		return iter;
	}

	public TreeIterator<String> getIterator() throws CoreException{
		// Walks keyTr, the key-text index, not the rst pairs.
		return new TreeIterator<>(keyTr);
	}


	public NodeRepository getValueNr() {
		return valueNr;
	}

	public NodeRepository getKeyNr() {
		return keyNr;
	}

	public RangeSearchBTree getRst() {
		return rst;
	}

	public BTree getValueTr() {
		return valueTr;
	}

	public BTree getKeyTr() {
		return keyTr;
	}

	/**
	 * Rebuilds the main key for a key text and a value text from keyTr and valueTr, or returns
	 * null if either text is unknown. It does not check that rst holds the pair; deleteMainKey
	 * does that.
	 */
	private byte[] findMainKey(byte[] key, byte[] vb) throws CoreException {
		int keyId = -1;
		byte[] findkeyID = keyTr.find(key, 0, key.length);
		if (findkeyID != null) {
			keyId = ByteArrayUtil.readInt(findkeyID, 0);
			byte[] mainkey = new byte[MAX_KEY_LEN];
			System.arraycopy(findkeyID, 0, mainkey, 0, findkeyID.length);
			if (keyId != -1) {
				byte[] vFindValueKeyId = valueTr.find(vb, 0, vb.length);
				if (vFindValueKeyId != null)
				{
					System.arraycopy(vFindValueKeyId, 0, mainkey,
							findkeyID.length, vFindValueKeyId.length);
					return mainkey;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the key text is unknown and an empty array when the key is known but has
	 * no pairs left. Otherwise each value id from findValuesID is read back from valueNr as text.
	 */
	public String[] getVaule(String _key) throws CoreException {
		try {
			byte[] key = ByteArrayUtil.stringToByte(_key);
			byte[] findKey = keyTr.find(key, 0, key.length);
			if (findKey != null) {
				int[] valueIds = findValuesID(findKey);
				String[] result = new String[valueIds.length];
				int cnt = 0;
				for (int id : valueIds) {
					ByteVector bv = valueNr.get(id);
					result[cnt++] = ByteArrayUtil.readString(bv.array, bv.off,
							bv.len);
				}
				return result;
			}
		} catch (CoreException e) {
			e.printStackTrace();
			throw e;
		}
		return null;
	}
	
	/**
	 * Never returns null: an unknown key gives an MValueIterator with no range iterator, whose
	 * hasNext is false. Value texts are loaded one per next call rather than all at once.
	 */
	public Iterator<String> getVauleIterator(String _key) throws CoreException {
		try {
			byte[] key = ByteArrayUtil.stringToByte(_key);
			byte[] findKey = keyTr.find(key, 0, key.length);
			if (findKey != null) {
				return new MValueIterator(this.valueNr, this.rst,this.find(findKey));
			}
		} catch (CoreException e) {
			e.printStackTrace();
			throw e;
		}
		return new MValueIterator();
	}

	/**
	 * The value is trimmed, as add stores it, and false means the key does not hold it. Only the
	 * rst pair is removed; the key and value stay in their repositories and indexes.
	 */
	public boolean deleteVaule(String _key, String _value) throws CoreException {
		byte[] key = ByteArrayUtil.stringToByte(_key);
		byte[] value = ByteArrayUtil.stringToByte(_value.trim());
		return deleteMainKey(key, value);
	}

	private boolean deleteMainKey(byte[] _key, byte[] _value)
			throws CoreException {
		byte[] mainkey = findMainKey(_key, _value);
		// The exist check makes a pair that was never stored, or was already removed, return false
		// instead of calling delete.
		if (mainkey != null && rst.exist(mainkey, 0, mainkey.length)) {
			rst.delete(mainkey, 0, mainkey.length);
			return true;
		}
		return false;
	}

	/**
	 * Removes every rst pair of the key and returns silently for an unknown key. The key and value
	 * texts stay in keyNr, valueNr, keyTr and valueTr, so a later add reuses the same key id.
	 */
	public void deleteKey(String _key) throws CoreException {
		byte[] key = ByteArrayUtil.stringToByte(_key);
		byte[] findKey = keyTr.find(key, 0, key.length);
		if (findKey == null)
			return;

		// The range is scanned twice, once to size the buffer and once to copy each 8-byte main
		// key. The deletes run only after the second scan, so rst is not changed while its
		// iterator walks it.
		int resultSize = findValuesID(findKey).length;
		byte[][] result = new byte[resultSize][MAX_KEY_LEN];
		RangeSearchBTreeIterator iter = find(findKey);
		int cnt = 0;
		while (iter.hasNext()) {
			byte[] next = iter.next();
			if (next.length != MAX_KEY_LEN)
				continue;
			System.arraycopy(next, 0, result[cnt++], 0, next.length);
		}
		for (byte[] v : result) {
			rst.delete(v, 0, v.length);
		}
	}

	public void flush() throws CoreException {
		// Flushes the two repositories and three trees while holding the lock.
		lock.lock();
		try {
			valueNr.flush();
			keyNr.flush();
			keyTr.flush();
			valueTr.flush();
			rst.flush();
		} finally {
			lock.unlock();
		}
	}

	public void clear() throws CoreException {
		lock.lock();
		try {
			valueNr.clear();
			keyNr.clear();
			keyTr.clear();
			valueTr.clear();
			rst.clear();
		} finally {
			lock.unlock();
		}
	}

	public void close() throws CoreException {
		// flush takes and releases the lock before close takes it again to close each store.
		flush();
		lock.lock();
		try {
			valueNr.close();
			keyNr.close();
			keyTr.close();
			valueTr.close();
			rst.close();
		} finally {
			lock.unlock();
		}
	}

	public void cacheClear() throws CoreException {
		valueNr.cacheClear();
		keyNr.cacheClear();
		keyTr.cacheClear();
		valueTr.cacheClear();
		rst.cacheClear();
	}
}
