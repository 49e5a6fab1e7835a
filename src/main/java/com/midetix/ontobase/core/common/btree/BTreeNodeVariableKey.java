package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

/**
 * 该类为变长键值节点数据结构的实现。
 */
public class BTreeNodeVariableKey implements BTreeNode {

	/**
	 * 头长度：9 isLeaf（是否为叶子节点）: 1 byte 键值项总数: 2 byte 链指向：4 byte 键值长度: 2 byte
	 */
	public static final int headerLength = 9;

	// 节点数据
	private byte[] data;
	// 是否为叶子节点
	private boolean leaf;
	// 节点ID
	private int id;
	// 节点长度
	private int nodeLength;
	// 键值项总数
	private int count;
	// 链指向
	private int link;
	// 是否已经更改
	private boolean change;

	/**
	 * Width of every value; when a node is built from a buffer, the header's stored width replaces
	 * the constructor argument.
	 */
	private int valueLength;
	private final int keyPosLength = 2;
	/**
	 * One entry is the 2-byte key offset plus the value, e.g. 6 bytes for a 4-byte child ID.
	 */
	private int entryLength;
	// 单个键值项允许的最大长度
	private int entryLimit;

	public BTreeNodeVariableKey(int nodeID, int nodeLength, int valueLength, byte[] data)
			throws CoreException {
		if (nodeLength < MIN_SIZE)
			throw new CoreException(30002);// 必须大于 1024

		if (nodeLength > MAX_SIZE)
			throw new CoreException(30003);// 必须小于 1024 * 64

		id = nodeID;
		this.nodeLength = nodeLength;
		this.valueLength = valueLength;
		// setData reloads valueLength from the header before entryLength is derived; change stays
		// false, so getData leaves the header bytes as read.
		setData(data);
		entryLength = keyPosLength + valueLength;
		// A third of the space after the header, e.g. (4096 - 9) / 3 = 1362, so three entries of
		// the largest allowed size always fit in one node.
		entryLimit = (nodeLength - headerLength) / 3;
	}

	public BTreeNodeVariableKey(int nodeID, int nodeLength, int valueLength, boolean isLeaf)
			throws CoreException {
		if (nodeLength < MIN_SIZE)
			throw new CoreException(30002);// 必须大于 1024

		if (nodeLength > MAX_SIZE)
			throw new CoreException(30003);// 必须小于 1024 * 64

		id = nodeID;
		this.nodeLength = nodeLength;
		this.valueLength = valueLength;
		leaf = isLeaf;
		data = new byte[nodeLength];
		link = -1;
		count = 0;
		entryLength = keyPosLength + valueLength;
		entryLimit = (nodeLength - headerLength) / 3;
		// Set so the first getData writes the header into the new zeroed array.
		change = true;
	}

	private void readHeader() throws CoreException {
		leaf = ByteArrayUtil.readBoolean(data, 0);
		count = ByteArrayUtil.readShort(data, 1);
		link = ByteArrayUtil.readInt(data, 3);
		valueLength = ByteArrayUtil.readShort(data, 7);
	}

	private void writeHeader() {
		ByteArrayUtil.writeBoolean(data, 0, leaf);
		ByteArrayUtil.writeShort(data, 1, count);
		ByteArrayUtil.writeInt(data, 3, link);
		ByteArrayUtil.writeShort(data, 7, valueLength);
	}

	/**
	 * Writes only the 2-byte offset slot of the entry; its value bytes are left alone.
	 */
	private void writeKeyPosition(int index, int value) {
		ByteArrayUtil.writeShort(data, headerLength + entryLength * index, value);
	}

	private int getKeyOffset(int index) // 获取指定索引的键值在节点中的偏移量
	{
		// The 0xFFFF mask reads the offset as unsigned, so offsets up to 65535 come back positive.
		return ByteArrayUtil.readShort(data, getEntryOff(index)) & 0xFFFF;
	}

	private int getKeyLength(int index) // 获取指定索引的键值的长度
	{
		// Key index ends where key index - 1 begins, or at the array end for key 0, because keys
		// are packed downward in index order. For index == count the unused slot cancels out:
		// getKeyOffset(count) + getKeyLength(count) always equals the start of key count - 1,
		// which insert, append and rightMove rely on.
		int prev_off = (index == 0) ? data.length : getKeyOffset(index - 1);
		return (prev_off - getKeyOffset(index));
	}

	private int getEntryOff(int index) {
		return (headerLength + index * entryLength);
	}

	/**
	 * Returns the matching index, or -p - 1 where p is the insertion position, so callers get p as
	 * -r - 1 and the last smaller entry as -r - 2. E.g. keys b, d and key c: mid 0 gives c > b,
	 * mid 1 gives c < d, the result is -2, so p = 1 and the last smaller entry is 0. An empty node
	 * gives -1, so p = 0.
	 */
	private int search(byte[] key, int off, int len) {
		int low = 0;
		int mid = 0;
		int high = count - 1;
		int diff = 0;
		while (low <= high) {
			mid = (low + high) >>> 1;
			diff = compareKey(key, off, len, mid);

			if (diff < 0)
				high = mid - 1;
			else if (diff > 0)
				low = mid + 1;
			else
				return mid;
		}

		// mid is the last probed entry; the key belongs after it if larger, else at its slot.
		if (diff > 0)
			return ~(mid + 1);
		else
			return ~mid;
	}

	/**
	 * Unsigned byte comparison up to the shorter length, then by length, so a prefix sorts before
	 * the longer key; a positive result means the given key is larger.
	 */
	private int compareKey(byte[] key, int off, int len, int index) {
		int keyOff = getKeyOffset(index);
		int dataKeyLen = getKeyLength(index);
		int size = (len < dataKeyLen) ? len : dataKeyLen;

		for (int i = 0; i < size; i++) {
			int diff = (key[off + i] & 0xff) - (data[keyOff + i] & 0xff);
			if (diff != 0)
				return diff;
		}
		return len - dataKeyLen;
	}

	private int getFreeSpace() {
		if (count == 0)
			return nodeLength - headerLength;
		return (getKeyOffset(count - 1) - (headerLength + count * entryLength));
	}

	public void leftMove(int index, BTreeNodeVariableKey node) throws CoreException {// 从本节点当前的首项开始，将index之前的数据移动到node节点的尾部。
		// Keys 0..index-1 occupy [getKeyOffset(index - 1), nodeLength), so index must be at least
		// 1 when count is nonzero. No space check is made here, so the target must already have
		// room.
		int start = (count == 0) ? nodeLength : getKeyOffset(index - 1);
		int end = nodeLength;
		int limit = (count == 0) ? nodeLength : getKeyOffset(count - 1);
		int len = end - start;

		// 移动键值数据
		byte[] nData = node.getData().array;
		int nStart = (node.count == 0) ? node.nodeLength : node.getKeyOffset(node.count - 1);
		// Moved keys land just below the target's lowest key; the kept keys [limit, start) then
		// shift up by len so they end at nodeLength again.
		System.arraycopy(data, start, nData, nStart - len, len); // 待移动数据移入目标节点数组
		System.arraycopy(data, limit, data, limit + len, start - limit); // 当前节点内的剩余数据往后移动

		// 移动键信息数据
		int startInfo = getEntryOff(0);
		int endInfo = getEntryOff(index);
		int lenInfo = endInfo - startInfo;
		int nStartInfo = node.getEntryOff(node.count);
		System.arraycopy(data, startInfo, nData, nStartInfo, lenInfo);
		// Kept entries slide down to slot 0; their offsets are corrected by the first loop below.
		System.arraycopy(data, endInfo, data, startInfo, getEntryOff(count) - endInfo);

		// 修改本节点键值偏移量
		for (int i = 0; i < count - index; i++) {
			// Slots 0..count-index-1 now hold the kept entries, whose keys each moved up by len.
			int offset = getKeyOffset(i);
			writeKeyPosition(i, offset + len);
		}
		// 修改目标节点中移入键值的偏移量
		for (int i = node.count; i < node.count + index; i++) {
			int offset = node.getKeyOffset(i);
			// A key at offset o here lands at o - start + nStart - len, which equals o -
			// nodeLength + nStart because start = nodeLength - len.
			node.writeKeyPosition(i, offset - nodeLength + nStart);
		}

		node.count = node.count + index;
		// Counts change last, because the loops above use the old counts.
		count = count - index;
	}

	public void rightMove(int index, BTreeNodeVariableKey node) throws CoreException {// 从本节点当前的末尾位置，将index及其之后的数据移动到node节点的开头。
		// Keys index..count-1 sit at the low end of the key area, [start, end), so taking them
		// leaves the kept keys in place with no shift; end is where key index - 1 starts, or
		// nodeLength when index is 0.
		int start = (count == 0) ? nodeLength : getKeyOffset(count - 1);
		int end = (count == 0) ? nodeLength : getKeyOffset(index) + getKeyLength(index);
		// E.g. one-byte keys at 4095, 4094, 4093 and index 1: start 4093, end 4095, len 2; in the
		// target their offsets become 4095 and 4094.
		int len = end - start;

		// 移动键值数据
		byte[] nData = node.getData().array;
		int nStart = (node.count == 0) ? nodeLength : node.getKeyOffset(node.count - 1);
		int nEnd = nodeLength;
		int nLen = nEnd - nStart;
		// The target's keys slide down by len first, freeing [nodeLength - len, nodeLength) for
		// the moved keys, which sort before them.
		System.arraycopy(nData, nStart, nData, nStart - len, nLen);
		System.arraycopy(data, start, nData, nodeLength - len, len);

		// 移动键信息数据
		int startInfo = getEntryOff(index);
		int endInfo = getEntryOff(count);
		int lenInfo = endInfo - startInfo;
		int nStartInfo = node.getEntryOff(0);
		int nEndInfo = node.getEntryOff(node.count);
		int nLenInfo = nEndInfo - nStartInfo;
		// Target entries shift right by the moved block before the moved entries fill slots
		// 0..moveCount-1.
		System.arraycopy(nData, nStartInfo, nData, nStartInfo + lenInfo, nLenInfo);
		System.arraycopy(data, startInfo, nData, nStartInfo, lenInfo);

		// 修改右节点中移入键值的偏移量
		int moveCount = count - index;
		for (int i = 0; i < moveCount; i++) {
			int offset = node.getKeyOffset(i);
			// Moved keys keep their relative order: offset o maps to o + nodeLength - end.
			node.writeKeyPosition(i, offset + nodeLength - end);
		}
		// 修改右节点原有键值偏移量
		for (int i = moveCount; i < node.count + moveCount; i++) {
			int offset = node.getKeyOffset(i);
			node.writeKeyPosition(i, offset - len);
		}

		node.count = node.count + moveCount;
		count = count - moveCount;
	}

	@Override
	public int size() {
		return nodeLength;
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public void setID(int nodeID) {
		id = nodeID;
	}

	@Override
	public ByteVector getData() throws CoreException {
		// The header bytes are refreshed from the fields only while change is set.
		if (change)
			writeHeader();
		return new ByteVector(data, 0, data.length);
	}

	@Override
	public void setData(byte[] data) throws CoreException {
		this.data = data;
		// Reads leaf, count, link and valueLength from the new buffer's header; entryLength and
		// entryLimit are not recomputed here.
		readHeader();
	}

	public boolean getChanged() {
		return change;
	}

	public void setChanged(boolean changed) {
		change = changed;
	}

	@Override
	public boolean isLeaf() {
		return leaf;
	}

	@Override
	public boolean isUnderflow() {
		// True when entries plus keys use less than half the node: for 4096 bytes the limit is
		// 2048 - 9 = 2039, so free space above 2039 means fewer than 2048 of the 4087 bytes after
		// the header are in use. An empty node always underflows.
		if (nodeLength / 2 - headerLength < getFreeSpace())
			return true;
		else
			return false;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int getLink() {
		return link;
	}

	@Override
	public void setLink(int link) {

		this.link = link;
		// Marks the node changed so getData writes the new link into the header.
		change = true;
	}

	@Override
	public byte[] getKey(int index) {
		// Returns a copy of the key bytes, or null outside 0..count-1.
		if (index < 0 || index >= count)
			return null;

		int len = getKeyLength(index);
		int off = getKeyOffset(index);
		byte[] key = new byte[len];
		System.arraycopy(data, off, key, 0, len);
		return key;
	}

	@Override
	public byte[] getValue(int index) {
		if (index < 0 || index >= count)
			return null;

		int off = getEntryOff(index) + keyPosLength;
		byte[] value = new byte[valueLength];
		System.arraycopy(data, off, value, 0, valueLength);
		return value;
	}

	@Override
	public int findValue(int value) {
		// Values are read as 4-byte child IDs, matching the 4-byte values the factories give
		// internal nodes. Returns -2 when value is the link child, the entry index when an entry
		// points to it, otherwise -1.
		if (leaf)
			return -1;
		if (value == link)
			return -2;

		for (int i = 0; i < count; i++) {
			int off = getEntryOff(i) + keyPosLength;
			int v = ByteArrayUtil.readInt(data, off);
			if (value == v)
				return i;
		}
		return -1;
	}

	@Override
	public int beforeSibling(int index) {
		// Index -2 stands for the link child: it precedes entry 0, and afterSibling maps -2 back
		// to 0. Both return -1 for leaves, out-of-range indexes or a missing sibling.
		if (leaf)
			return -1;
		if (index < 0 || index > (count - 1))
			return -1;

		if (index == 0)
			return -2;
		return (index - 1);
	}

	@Override
	public int afterSibling(int index) {
		if (leaf)
			return -1;
		if (index == -2 && count > 0)
			return 0;
		if (index >= 0 && index < (count - 1))
			return index + 1;
		return -1;
	}

	@Override
	public int next(byte[] key, int off, int len) {
		if (leaf)
			return -1;

		// An exact match takes that entry's child; otherwise -index - 2 is the last entry with a
		// smaller key, and -1 there means the key is below every entry, so link is used. E.g.
		// entries b, d and key c: search gives -2, index 0, the child of b.
		int index = search(key, off, len);
		if (index >= 0)
			return ByteArrayUtil.readInt(data, getEntryOff(index) + keyPosLength);

		index = -index - 2;
		if (index < 0)
			return link;
		else
			return ByteArrayUtil.readInt(data, getEntryOff(index) + keyPosLength);
	}

	@Override
	public int moreThan(byte[] key, int off, int len) throws CoreException {
		if (!leaf)
			return -1;
		// Index of the first entry strictly greater than key, or -1 when there is none; for a miss
		// -index - 2 + 1 is the insertion position. Internal nodes also give -1.
		int index = search(key, off, len);
		if (index >= 0) {
			// 找到
			if ((index + 1) == count)
				return -1;
			else
				return index + 1;
		} else {
			// 没有找到
			index = -index - 2;
			if ((index + 1) == count)
				return -1;
			else
				return index + 1;
		}
	}

	@Override
	public int lessThan(byte[] key, int off, int len) throws CoreException {
		if (!leaf)
			return -1;

		// Index of the last entry strictly smaller than key; -1 when the key is at or below entry
		// 0, and on internal nodes.
		int index = search(key, off, len);
		if (index >= 0) {
			// 找到
			return index - 1;
		} else {
			// 没有找到
			index = -index - 2;
			return index;
		}
	}

	@Override
	public boolean isExist(byte[] key, int off, int len) {
		int index = search(key, off, len);
		if (index >= 0)
			return true;
		else
			return false;
	}

	@Override
	public byte[] find(byte[] key, int off, int len) {
		int index = search(key, off, len);
		if (index >= 0) {
			int vOff = getEntryOff(index) + keyPosLength;
			byte[] value = new byte[valueLength];
			System.arraycopy(data, vOff, value, 0, valueLength);
			return value;
		}

		return null;
	}

	@Override
	public boolean add(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws CoreException {
		// Entries are fixed width, so each value must be exactly valueLength bytes.
		if (valueLength != vLen) {
			throw new CoreException(30005);// 插入的键值的值长度必须为 valueLength
		}
		// kLen + vLen + keyPosLength is the full cost of one entry plus its key.
		if (entryLimit < (kLen + vLen + keyPosLength))
			throw new CoreException(30006);// 数据过长，超过了节点可以存储的最大长度

		// update and insert search again and recheck both limits.
		int index = search(key, kOff, kLen);
		if (index >= 0)
			return update(key, kOff, kLen, value, vOff, vLen); // 已找到，进行数据更新
		else
			return insert(key, kOff, kLen, value, vOff, vLen); // 未找到，进行数据插入
	}

	@Override
	public boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws CoreException { // 更新已存在的键值。
		if (valueLength != vLen) {
			throw new CoreException(30005);// 插入的键值的值长度必须为 valueLength
		}
		if (entryLimit < (kLen + vLen + keyPosLength))
			throw new CoreException(30006);// 数据过长，超过了节点可以存储的最大长度

		int index = search(key, kOff, kLen);
		if (index < 0)
			throw new CoreException(30007);// 要更新的数据在节点中不存在

		// Only the value bytes change; the stored key already matched byte for byte.
		System.arraycopy(value, vOff, data, getEntryOff(index) + keyPosLength, valueLength);
		change = true;
		return true;
	}

	@Override
	public boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws CoreException {// 在节点中插入新的键值

		if (valueLength != vLen) {
			throw new CoreException(30005);// 插入的键值的值长度必须为 valueLength
		}
		if (entryLimit < (kLen + vLen + keyPosLength))
			throw new CoreException(30006);// 数据过长，超过了节点可以存储的最大长度

		int index = search(key, kOff, kLen);
		if (index >= 0)
			throw new CoreException(30008);// 同键数据已存在，不能重复插入

		// Returns false and leaves the node untouched when the key and its entry do not fit.
		if (getFreeSpace() < (kLen + vLen + keyPosLength)) // 剩余空间不足
			return false;

		// E.g. one-byte keys b at 4095 and d at 4094, inserting c gives index 1: d moves to 4093,
		// c is written at 4094, c's entry takes slot 1 and d's moves to slot 2.
		index = -index - 1;

		int start;
		int end;
		start = (count == 0) ? nodeLength : getKeyOffset(count - 1); // 键值移动前的开始点
		end = (count == 0) ? nodeLength : getKeyOffset(index) + getKeyLength(index); // 键值移动前的结束点
		// Sliding keys index..count-1 down by kLen opens a gap directly below key index - 1,
		// keeping keys packed in index order; when index == count, end equals start and nothing
		// moves.
		System.arraycopy(data, start, data, start - kLen, end - start); // 键值数据移动
		int insertPos = end - kLen; // 键值起始位置

		// 键值数据
		System.arraycopy(key, kOff, data, insertPos, kLen); // 将键值数据插入到指定位置
		// Offsets are lowered while the entries are still in their old slots, before the entry
		// array shifts below.
		for (int i = index; i < count; i++) // 更新当前节点中的键值偏移量
		{
			int offset = getKeyOffset(i);
			writeKeyPosition(i, offset - kLen);
		}

		// 值数据
		start = getEntryOff(index);
		end = getEntryOff(count);
		// Entries index..count-1 move up one slot; the free-space check guarantees room for it.
		System.arraycopy(data, start, data, start + entryLength, end - start);
		writeKeyPosition(index, insertPos);
		System.arraycopy(value, vOff, data, start + keyPosLength, vLen);

		count++; // 节点中键值项总数+1
		change = true;
		return true;
	}

	@Override
	public boolean delete(int index) throws CoreException {
		if (index < 0 || index >= count) // 如果没有找到要删除的键值
			return false;

		// Keys after index sit below key index, in [start, end); moving them up by delLen closes
		// the gap left by the deleted key. The freed bytes are not cleared.
		int start = getKeyOffset(count - 1); // 键值删除前的开始点
		int end = getKeyOffset(index); // 键值删除前的结束点
		int delLen = getKeyLength(index); // 键值的长度
		System.arraycopy(data, start, data, start + delLen, end - start); // 键值数据移动

		// 移动键偏移信息
		for (int i = index + 1; i < count; i++) {
			int offset = getKeyOffset(i);
			writeKeyPosition(i, offset + delLen);
		}

		// 移动键值信息
		int startInfo = getEntryOff(index + 1);
		int endInfo = getEntryOff(count);
		// Entries after index slide down one slot over the deleted entry; their offsets were
		// already raised in the old slots.
		System.arraycopy(data, startInfo, data, startInfo - entryLength, endInfo - startInfo);
		count--; // 节点中键值项总数-1
		change = true;
		return true;
	}

	@Override
	public boolean delete(byte[] key, int off, int len) throws CoreException {
		// 删除键值对
		int index = search(key, off, len);
		if (index < 0)
			return false;
		else if (delete(index)) {
			change = true;
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Splits about half of the bytes, counting the pending entry, into right, then inserts the
	 * pending entry into the half it was counted in, so each half keeps an entry and has room.
	 * replace receives the separator for the parent.
	 */
	@Override
	public boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen,
			BTreeNode right, ByteVector replace) throws CoreException {
		BTreeNodeVariableKey rightNode = (BTreeNodeVariableKey) right;
		// The pending key must be absent, since -index - 1 is only an insertion position for a
		// miss.
		int index = search(key, kOff, kLen); // 定位待插入值位置
		index = -index - 1;

		// 确定移动开始点
		int i = 0;
		int used = 0;
		boolean pendingLeft = false;
		// Half the space after the header, 2043 for a 4096-byte node; entry and key bytes are
		// summed in order until it is reached.
		int half = (nodeLength - headerLength) / 2;
		for (i = 0; i < count; i++) {
			if (i == index) {
				used += (entryLength + kLen);
				// The pending entry counts toward the half before the existing key at the same
				// position, because it sorts before that key; the key at i then goes right.
				pendingLeft = true;
				// Reaching half on the pending entry stops at i == index, so entries from index on
				// go right and the pending entry becomes the left node's last entry.
				if (used >= half)
					break;
			}
			used = used + entryLength + getKeyLength(i);
			if (used >= half) {
				// Entry i stays left, so the cut moves past it; if index was not reached first,
				// including index == count, pendingLeft stays false and the pending entry goes
				// right.
				i++;
				break;
			}
		}

		if (leaf) { // 如果为叶子
			rightMove(i, rightNode); // 节点复制
			if (!pendingLeft)
				rightNode.add(key, kOff, kLen, value, vOff, vLen);
			else
				add(key, kOff, kLen, value, vOff, vLen);

			// A leaf separator is copied, so it also stays as right's first key; right takes over
			// the old next-leaf link and this node then links to right.
			byte[] find = rightNode.getKey(0);
			replace.set(find, 0, find.length);

			rightNode.setLink(getLink());
			setLink(right.getID());
		} else {
			rightMove(i, rightNode); // 节点复制
			if (!pendingLeft)
				rightNode.add(key, kOff, kLen, value, vOff, vLen);
			else
				add(key, kOff, kLen, value, vOff, vLen);

			// In internal nodes the first right entry moves up rather than being copied: its child
			// becomes right's link and the entry is deleted.
			byte[] vb = rightNode.getValue(0);
			rightNode.setLink(ByteArrayUtil.readInt(vb, 0)); // 右节点的,第一个孩子节点为该值的link,因此要将母节点移动到父节点去
			byte[] kb = rightNode.getKey(0);
			replace.set(kb, 0, kb.length);
			rightNode.delete(0);
		}

		change = true;
		rightNode.change = true;
		return true;
	}

	@Override
	public boolean merge(BTreeNode right, byte[] replace) throws CoreException {
		if (leaf) {
			BTreeNodeVariableKey rightNode = (BTreeNodeVariableKey) right;

			// All of right's entries go to the end of this node, so right must hold only larger
			// keys. used includes right's header, so the check asks for headerLength more bytes
			// than the move needs.
			int free = getFreeSpace();
			int used = rightNode.nodeLength - rightNode.getFreeSpace();
			if (free < used)
				return false;

			rightNode.leftMove(rightNode.count, this);
			// This leaf takes over right's next-leaf link, which drops right from the chain.
			setLink(rightNode.link);
		} else {
			BTreeNodeVariableKey rightNode = (BTreeNodeVariableKey) right;
			int free = getFreeSpace();
			int used = rightNode.nodeLength - rightNode.getFreeSpace();
			// The parent separator comes down as an extra entry, so its key and one entry are
			// added to the space needed.
			if (free < (used + entryLength + replace.length))
				return false;

			// 添加分隔索引数据
			byte[] link = ByteArrayUtil.intToByte(rightNode.getLink());
			append(replace, 0, replace.length, link, 0, link.length);

			rightNode.leftMove(rightNode.count, this);
		}

		return true;
	}

	@Override
	public boolean append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws CoreException {
		if (valueLength != vLen) {
			throw new CoreException(30005);// 插入的键值的值长度必须为 valueLength
		}
		if (entryLimit < (kLen + vLen + keyPosLength))
			throw new CoreException(30006);// 数据过长，超过了节点可以存储的最大长度
		if (getFreeSpace() < (kLen + vLen + keyPosLength)) return false;

		// No search is done, so the key must sort after every existing key. The sum equals
		// getKeyOffset(count - 1) whatever the unused slot holds, e.g. last key at 4090 and kLen 3
		// give pos 4087.
		int pos = (count == 0) ? nodeLength : (getKeyOffset(count) + getKeyLength(count));
		pos = pos - kLen;
		System.arraycopy(key, kOff, data, pos, kLen);
		writeKeyPosition(count, pos);
		System.arraycopy(value, vOff, data, getEntryOff(count) + keyPosLength, vLen);
		count++;
		change = true;
		return true;
	}
}
