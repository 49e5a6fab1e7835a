package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

/**
 * 定长的b-tree
 * 
 */
public class BTreeNodeFixed implements BTreeNode
{
	/**
	 * Header layout is leaf flag at byte 0, count at 1-2, link at 3-6, key length at 7-8 and value
	 * length at 9-10, so 11 bytes in all.
	 */
	public static final int headerLength = 7 + 4;
	private byte[] data;
	/**
	 * 是否为叶子层
	 */
	private boolean leaf;
	/**
	 * 本页的ID
	 */
	private int id;
	/**
	 * 本页的长度，即以这个ID为开始寻址的长度
	 */
	private int nodeLength;
	/**
	 * 关键字的数量
	 */
	private int count;
	/**
	 * 本页的左边最大页面ID
	 */
	private int link;
	/**
	 * 数据长度
	 */
	private int keyLength;
	/**
	 * 值长度
	 */
	private int valueLength;
	/**
	 * 是否被改变过
	 */
	private boolean change;
	/**
	 * entry 长度，即key和value的长度之和
	 */
	private int entryLength;

	/**
	 * 用指定的数据来初始化节点对象
	 * 
	 * @param id
	 *            节点ID
	 * @param nodeLength
	 *            输入的节点数据的实际长度
	 * @param keyLength
	 *            关键字长度
	 * @param valueLength
	 *            值长度
	 * @param data
	 *            数据
	 * @throws CoreException
	 */
	public BTreeNodeFixed(int id, int nodeLength, int keyLength,
			int valueLength, byte[] data) throws CoreException
	{
		// Both constructors accept node sizes only from 1024 to 65536 bytes.
		if (nodeLength < MIN_SIZE)
			throw new CoreException(30002);
		if (nodeLength > MAX_SIZE)
			throw new CoreException(30003);

		this.id = id;
		this.nodeLength = nodeLength;
		this.keyLength = keyLength;
		this.valueLength = valueLength;
		// readHeader overwrites keyLength and valueLength with the values stored in data, so
		// entryLength below comes from the header, not from the parameters. Leaf, count and link
		// also come from data, and change stays false.
		setData(data);
		this.entryLength = this.keyLength + this.valueLength;
	}

	/**
	 * 创建一个新页面
	 * 
	 * @param id
	 *            页面ID
	 * @param nodeLength
	 *            节点长度
	 * @param keyLength
	 *            关键字长度
	 * @param valueLength
	 *            值长度
	 * @param leaf
	 *            是否为叶子层
	 * @throws CoreException
	 */
	public BTreeNodeFixed(int id, int nodeLength, int keyLength,
			int valueLength, boolean leaf) throws CoreException
	{
		if (nodeLength < MIN_SIZE)
			throw new CoreException(30002);
		if (nodeLength > MAX_SIZE)
			throw new CoreException(30003);

		this.id = id;
		this.nodeLength = nodeLength;
		this.keyLength = keyLength;
		this.valueLength = valueLength;
		this.leaf = leaf;
		this.data = new byte[nodeLength];
		this.entryLength = keyLength + valueLength;
		this.link = -1;
		this.count = 0;
		// A new node is marked changed so its header is written the first time getData is called.
		this.change = true;
	}

	private void readHeader() throws CoreException
	{
		// The offsets must match writeHeader exactly, because the header is stored only in data.
		leaf = ByteArrayUtil.readBoolean(data, 0);
		count = ByteArrayUtil.readShort(data, 1);
		link = ByteArrayUtil.readInt(data, 3);
		keyLength = ByteArrayUtil.readShort(data, 7);
		valueLength = ByteArrayUtil.readShort(data, 7 + 2);
	}

	private void writeHeader()
	{
		ByteArrayUtil.writeBoolean(data, 0, leaf);
		ByteArrayUtil.writeShort(data, 1, count);
		ByteArrayUtil.writeInt(data, 3, link);
		ByteArrayUtil.writeShort(data, 7, keyLength);
		ByteArrayUtil.writeShort(data, 7 + 2, valueLength);
	}

	/**
	 * 得到指定entry的开始偏移量
	 * 
	 * @param index
	 * @return
	 */
	private int getEntryOff(int index)
	{
		// Entries are fixed size and packed right after the header. For example, with entryLength
		// 12, entry 3 starts at 11 + 36 = 47.
		return headerLength + index * entryLength;
	}

	/**
	 * 在本页内查找关键字的位置
	 * 
	 * @param data
	 * @param offset
	 * @param length
	 * @return 正数表示在该位置，负数表示不存在，但是属于负数绝对值-1处的子树
	 */
	private int search(byte[] data, int offset, int length)
	{
		// Entries must stay sorted by unsigned byte order for the binary search to hold.
		int low = 0;
		int mid = 0;
		int high = count - 1;
		int cmp = 0;
		while (low <= high)
		{
			mid = (low + high) >>> 1;
			cmp = compareKey(data, offset, length, mid);
			if (cmp < 0)
				high = mid - 1;
			else if (cmp > 0)
				low = mid + 1;
			else
				// key found
				return mid;
		}
		// A miss returns ~p, which is -p-1, where p is the insertion point. Callers use -r-1 to
		// get p back and -r-2 to get the entry just before it. For example, with keys 10, 20, 30
		// and a search for 25, the result is -3, so the insertion point is 2 and the preceding
		// entry is 1.
		if (cmp > 0)
			return ~(mid + 1); // key not found, key > data[mid]
		else
			return ~mid; // key not found, key < data[mid]
	}

	/**
	 * 比较指定位置与关键字
	 * 
	 * @param data
	 * @param offset
	 * @param length
	 * @param index
	 * @return 负数表示小于指定关键字，正数则相反
	 */
	private int compareKey(byte[] data, int offset, int length, int index)
	{
		int pos = this.getEntryOff(index);
		for (int i = 0; i < length; i++)
		{
			// 用这种方式实现的比较可以支持bytearray无符号比较
			int result = (data[offset + i] & 0xFF) - (this.data[pos + i] & 0xFF);
			if (result != 0)
				return result;
		}
		// When all compared bytes match, the comparison falls back to the difference in lengths.
		return length - this.keyLength;
	}

	private int getFreeSpace()
	{
		// For example, with nodeLength 1024, entryLength 12 and count 10, this is 1024 - 131 =
		// 893.
		return this.nodeLength - (headerLength + this.count * entryLength);
	}

	/**
	 * 将左边的指定个数的节点项目放置到指定节点的后面
	 * 
	 * @param count
	 * @param node
	 * @throws CoreException
	 */
	public void leftMove(int count, BTreeNodeFixed node) throws CoreException
	{
		// Moves the first count entries to the end of node and shifts the remaining ones down to
		// index 0. Neither node's change flag is set here; the callers set it.
		int src = getEntryOff(0);
		int e = getEntryOff(count);
		int len = e - src;
		byte[] nData = node.getData().array;
		int dst = node.getEntryOff(node.count);
		System.arraycopy(this.data, src, nData, dst, len);

		System.arraycopy(this.data, e, this.data, src, getEntryOff(this.count)
				- e);
		node.count += count;
		this.count -= count;
	}

	/**
	 * 将右边的指定个数的节点项目放置到指定节点的前面
	 * 
	 * @param count
	 * @param node
	 * @throws CoreException
	 */
	public void rightMove(int count, BTreeNodeFixed node) throws CoreException
	{
		// Here count is the number of entries this node keeps. Entries from that index to the end
		// go to the front of node, after node's existing entries are shifted right to make room.
		// For example, with 10 entries and count 4, entries 4 to 9 move and this node keeps 4.
		int src = getEntryOff(count);
		int e = getEntryOff(this.count);
		int len = e - src;
		byte[] nData = node.getData().array;
		int s = node.getEntryOff(0);
		int end = node.getEntryOff(node.count);
		int nLen = end - s;
		// The existing entries must be shifted before the copy, or the copy would overwrite them.
		System.arraycopy(nData, s, nData, s + len, nLen);
		System.arraycopy(this.data, src, nData, s, len);

		int cnt = this.count - count;
		node.count += cnt;
		this.count -= cnt;
	}

	/**
	 * 得到节点最大长度
	 * 
	 * @return
	 */
	public int size()
	{
		return this.nodeLength;
	}

	/**
	 * 得到本节点在分类树的ID
	 * 
	 * @return
	 */
	public int getID()
	{
		return id;
	}

	/**
	 * 设置节点ID
	 * 
	 * @param nodeID
	 */
	public void setID(int nodeID)
	{
		this.id = nodeID;
	}

	/**
	 * 得到节点的数据
	 * 
	 * @return
	 */
	public ByteVector getData() throws CoreException
	{
		// The header is written lazily, only when the node is marked changed. getData does not
		// clear the flag.
		if (change)
			writeHeader();
		return new ByteVector(data, 0, data.length);
	}

	/**
	 * 设置节点的数据
	 * 
	 * @param data
	 * @throws CoreException
	 */
	public void setData(byte[] data) throws CoreException
	{
		this.data = data;
		readHeader();
	}

	public boolean getChanged()
	{
		return this.change;
	}

	public void setChanged(boolean changed)
	{
		this.change = changed;
	}

	/**
	 * 是否为叶子层
	 * 
	 * @return
	 */
	public boolean isLeaf()
	{
		return leaf;
	}

	/**
	 * 是否此节点可用来合并
	 * 
	 * @return
	 */
	public boolean isUnderflow()
	{
		// True when free space exceeds half the node minus the header, which means fewer than
		// about half the bytes are in use.
		if (((nodeLength / 2) - headerLength) < getFreeSpace())
			return true;
		else
			return false;
	}

	/**
	 * 得到节点内容的个数
	 * 
	 * @return
	 */
	public int getCount()
	{
		return this.count;
	}

	/**
	 * 得到左边最大的子树ID
	 * 
	 * @return
	 */
	public int getLink()
	{
		return link;
	}

	/**
	 * 设置左边最大的子树ID
	 * 
	 * @param link
	 */
	public void setLink(int link)
	{
		this.link = link;
		this.change = true;
	}

	/**
	 * 根据指定位置得到关键字
	 * 
	 * @param index
	 * @return
	 */
	public byte[] getKey(int index)
	{
		if (index < 0 || index >= count)
			return null;
		int off = getEntryOff(index);
		byte[] key = new byte[this.keyLength];
		System.arraycopy(this.data, off, key, 0, this.keyLength);
		return key;
	}

	/**
	 * 根据指定位置得到值
	 * 
	 * @param index
	 * @return
	 */
	public byte[] getValue(int index)
	{
		if (index < 0 || index >= count)
			return null;
		int off = getEntryOff(index) + this.keyLength;
		byte[] value = new byte[this.valueLength];
		System.arraycopy(this.data, off, value, 0, this.valueLength);
		return value;
	}

	/**
	 * 查找值的位置
	 * 
	 * @param valueID
	 * @return
	 */
	public int findValue(int valueID)
	{
		// In an internal node each value is a 4-byte child ID. -2 means the child held in link,
		// and -1 means not found.
		if (leaf)
			return -1;
		if (valueID == this.link)
			return -2;
		for (int i = 0; i < this.count; i++)
		{
			int off = getEntryOff(i) + this.keyLength;
			int id = ByteArrayUtil.readInt(this.data, off);
			if (valueID == id)
				return i;
		}
		return -1;
	}

	/**
	 * 返回指定位置前面相邻的位置
	 * 
	 * @param index
	 * @return
	 */
	public int beforeSibling(int index)
	{
		if (leaf)
			return -1;
		if (index < 0 || index > (count - 1))
			return -1;
		// -2 stands for the link child, which sits before entry 0.
		if (index == 0)
			return -2;
		return index - 1;
	}

	/**
	 * 返回指定位置后面相邻的位置
	 * 
	 * @param index
	 * @return
	 */
	public int afterSibling(int index)
	{
		if (leaf)
			return -1;
		// From the link child (-2), the next sibling is entry 0 if there is one.
		if (index == -2 && count > 0)
			return 0;
		if (index < 0 || index >= (count - 1))
			return -1;
		return index + 1;
	}

	/**
	 * 查询关键字范围
	 * 
	 * @param key
	 * @param offset
	 * @param length
	 * @return 本页内关键字所在的位置，如果大于此关键字，则返回此关键字所在子树的值
	 */
	public int next(byte[] key, int offset, int length)
	{
		if (leaf)
			return -1;
		int index = search(key, offset, length);
		if (index >= 0)
		{
			return ByteArrayUtil.readInt(data, getEntryOff(index)
					+ this.keyLength);
		} else
		{
			// On a miss, this picks the entry before the insertion point, that is, the last key
			// smaller than the search key. If no such entry exists, the key falls in the link
			// child.
			index = -index - 2;
			if (index < 0)
				return this.link;
			return ByteArrayUtil
					.readInt(data, getEntryOff(index) + this.keyLength);
		}
	}

	/**
	 * 返回大于指定关键字在本节点内的次序
	 * 
	 * @param key
	 * @param offset
	 * @param length
	 * @return 返回-1表示没有找到
	 */
	public int moreThan(byte[] key, int offset, int length) throws CoreException
	{
		if (!this.leaf)
			return -1;
		int index = search(key, offset, length);
		if (index >= 0)
		{
			// 如果是最后一个，那么没有，-1
			if ((index + 1) == this.count)
				return -1;
			return index + 1;
		} else
		{
			// The same preceding entry is used here, so -1 + 1 gives index 0 when the key sorts
			// before every entry.
			index = -index - 2;
			if ((index + 1) == this.count)
				return -1;
			return index + 1;
		}
	}

	/**
	 * 返回小于指定关键字在本节点内的次序
	 * 
	 * @param key
	 * @param offset
	 * @param length
	 * @return 返回-1表示没有找到
	 */
	public int lessThan(byte[] key, int offset, int length) throws CoreException
	{
		if (!this.leaf)
			return -1;
		int index = search(key, offset, length);
		if (index >= 0)
			return index - 1;
		else
		{
			// This is -1 when the key sorts before every entry.
			index = -index - 2;
			return index;
		}
	}

	/**
	 * 判断指定关键字是否存在
	 * 
	 * @param key
	 * @param offset
	 * @param length
	 * @return
	 */
	public boolean isExist(byte[] key, int offset, int length)
	{
		int index = search(key, offset, length);
		if (index >= 0)
			return true;
		else
			return false;
	}

	/**
	 * 查找指定key的值
	 * 
	 * @param key
	 * @param offset
	 * @param length
	 * @return
	 */
	public byte[] find(byte[] key, int offset, int length)
	{
		int index = search(key, offset, length);
		if (index >= 0)
		{
			int vOff = getEntryOff(index) + this.keyLength;
			byte[] value = new byte[this.valueLength];
			System.arraycopy(this.data, vOff, value, 0, this.valueLength);
			return value;
		}
		return null;
	}

	/**
	 * 按顺序添加一个关键字，如果已存在则更新其值
	 * 
	 * @param key
	 * @param kOffset
	 * @param kLength
	 * @param value
	 * @param vOffset
	 * @param vLength
	 */
	public boolean add(byte[] key, int kOffset, int kLength, byte[] value,
			int vOffset, int vLength) throws CoreException
	{
		// Keys and values must match the node's fixed lengths exactly.
		if (this.keyLength != kLength)
			throw new CoreException(30004);
		if (this.valueLength != vLength)
			throw new CoreException(30005);

		int index = search(key, kOffset, kLength);
		if (index >= 0)
			return update(key, kOffset, kLength, value, vOffset, vLength);
		else
			return insert(key, kOffset, kLength, value, vOffset, vLength);
	}

	/**
	 * 更新指定关键字
	 * 
	 * @param key
	 * @param kOffset
	 * @param kLength
	 * @param value
	 * @param vOffset
	 * @param vLength
	 */
	public boolean update(byte[] key, int kOffset, int kLength, byte[] value,
			int vOffset, int vLength) throws CoreException
	{
		if (this.keyLength != kLength)
			throw new CoreException(30004);
		if (this.valueLength != vLength)
			throw new CoreException(30005);

		int index = search(key, kOffset, kLength);
		if (index < 0)
			throw new CoreException(30007);
		System.arraycopy(value, vOffset, this.data, this.getEntryOff(index)
				+ this.keyLength, this.valueLength);
		this.change = true;
		return true;
	}

	/**
	 * 插入的指定关键字
	 * 
	 * @param key
	 * @param kOffset
	 * @param kLength
	 * @param value
	 * @param vOffset
	 * @param vLength
	 * @return
	 */
	public boolean insert(byte[] key, int kOffset, int kLength, byte[] value,
			int vOffset, int vLength) throws CoreException
	{
		if (this.keyLength != kLength)
			throw new CoreException(30004);
		if (this.valueLength != vLength)
			throw new CoreException(30005);

		int index = search(key, kOffset, kLength);
		if (index >= 0)
			throw new CoreException(30008);

		// When the node is full, this returns false without changing anything; the caller is
		// expected to split.
		if (this.getFreeSpace() < this.entryLength)
			return false;
		index = -index - 1;
		int start = this.getEntryOff(index);
		int end = this.getEntryOff(this.count);
		// Entries are shifted right by one slot to open the insertion point while keeping the
		// order.
		System.arraycopy(this.data, start, this.data, start + this.entryLength,
				end - start);
		System.arraycopy(key, kOffset, this.data, start, this.keyLength);
		System.arraycopy(value, vOffset, this.data, start + this.keyLength,
				this.valueLength);
		this.count++;
		this.change = true;
		return true;
	}

	/**
	 * 删除指定位置的关键字及值
	 * 
	 * @param index
	 * @return
	 * @throws CoreException
	 */
	public boolean delete(int index) throws CoreException
	{
		if (index < 0 || index >= this.count)
			return false;
		int off = getEntryOff(index);
		int end = getEntryOff(this.count);
		// Later entries shift left over the removed slot. Bytes after the new end are left
		// unchanged.
		System.arraycopy(this.data, off + this.entryLength, this.data, off, end
				- (off + this.entryLength));
		this.count--;
		this.change = true;
		return true;
	}

	/**
	 * 删除指定的关键字
	 * 
	 * @param key
	 * @param offset
	 * @param length
	 * @return
	 */
	public boolean delete(byte[] key, int offset, int length)
			throws CoreException
	{
		int index = search(key, offset, length);
		if (index < 0)
			return false;
		if (delete(index))
		{
			this.change = true;
			return true;
		} else
			return false;
	}

	/**
	 * 分割
	 * <p>
	 * splits a full node into left and right half and inserts the new entry
	 * into the proper half.<br>
	 * left node = from l_node to split point,<br>
	 * right node = from split point to r_node.<br>
	 * new node = split point.
	 * 
	 * @param key
	 * @param kOffset
	 * @param kLength
	 * @param value
	 * @param vOffset
	 * @param vLength
	 * @param node
	 * @param v
	 * @return
	 */
	public boolean split(byte[] key, int kOffset, int kLength, byte[] value,
			int vOffset, int vLength, BTreeNode node, ByteVector v) throws CoreException
	{
		BTreeNodeFixed right = (BTreeNodeFixed) node;
		int index = search(key, kOffset, kLength);
		// This assumes the key is not in the node. A miss result converts to its insertion point.
		index = -index - 1;// 如果是新的key，应该在这个位置插入
		// This node keeps the lower half; for example, with 9 entries it keeps 4 and 5 move right.
		int i = this.count / 2;
		if (this.leaf)
		{
			// 先把数据分开
			rightMove(i, right);
			// 再在合适的一边插入数据
			if (i < index)
				right.add(key, kOffset, kLength, value, vOffset, vLength);
			else
				add(key, kOffset, kLength, value, vOffset, vLength);
			// 将右边的第一个值提取出来，准备往上层插入
			byte[] find = right.getKey(0);
			// In a leaf, right's first key is copied, not moved, up to the parent as the
			// separator.
			v.set(find, 0, find.length);

			// In leaves, link chains to the next leaf. Right takes over this node's successor, and
			// this node then points to right.
			right.setLink(this.getLink());
			this.setLink(node.getID());
		} else
		{
			// 先把数据分开
			rightMove(i, right);
			// 再在合适的一边插入数据
			if (i < index)
				right.add(key, kOffset, kLength, value, vOffset, vLength);
			else
				add(key, kOffset, kLength, value, vOffset, vLength);

				// 第一个值的值部分就是右边的link
				byte[] vb = right.getValue(0);
				// In an internal node, the child of right's first entry becomes right's leftmost
				// child (link). Its key is then pushed up and removed from right.
				right.setLink(ByteArrayUtil.readInt(vb, 0));
				// 第一个key就是要插入的key
				byte[] kb = right.getKey(0);
				v.set(kb, 0, kb.length);
				// 删除右边的第一个元素
				right.delete(0);
		}
		this.change = true;
		right.change = true;
		return true;
	}

	/**
	 * 从右边的兄弟合并,父节点之间间隔为key
	 * 
	 * @param node
	 * @param key
	 * @return 是否可以合并
	 */
	public boolean merge(BTreeNode node, byte[] key) throws CoreException
	{
		if (this.leaf)
		{
			BTreeNodeFixed right = (BTreeNodeFixed) node;
			// 首先判断空间是否足够
			int free = this.getFreeSpace();
			// Used space includes right's header, so the check is slightly stricter than the entry
			// bytes alone require.
			int rightUsed = right.nodeLength - right.getFreeSpace();
			if (free < rightUsed)
				return false;
			// 数据合并
			right.leftMove(right.count, this);
			// The merged leaf inherits right's next-leaf pointer.
			this.setLink(right.link);
		} else
		{
			BTreeNodeFixed right = (BTreeNodeFixed) node;
			// 首先判断空间是否足够
			int free = this.getFreeSpace();
			int rightUsed = right.nodeLength - right.getFreeSpace();
			// An internal merge needs one extra entry for the parent's separator key.
			if (free < (rightUsed + this.entryLength))
				return false;
			// 将父节点的关键字合并进来
			byte[] value = ByteArrayUtil.intToByte(right.getLink());
			// The separator comes down with right's leftmost child as its value. It is appended
			// before right's entries so that key order is kept.
			this.append(key, 0, key.length, value, 0, value.length);
			// 数据合并
			right.leftMove(right.count, this);
		}
		return true;
	}

	/**
	 * 直接添加到本节点的结尾
	 * 
	 * @param key
	 * @param kOffset
	 * @param kLength
	 * @param value
	 * @param vOffset
	 * @param vLength
	 * @return
	 * @throws CoreException
	 */
	public boolean append(byte[] key, int kOffset, int kLength, byte[] value,
			int vOffset, int vLength) throws CoreException
	{
		if (this.keyLength != kLength)
			throw new CoreException(30004);
		if (this.valueLength != vLength)
			throw new CoreException(30005);

		// Append does not check the sort order; the caller must pass a key greater than every key
		// already in the node.
		if (this.getFreeSpace() < this.entryLength)
			return false;

		int pos = this.getEntryOff(this.count);
		System.arraycopy(key, kOffset, this.data, pos, this.keyLength);
		System.arraycopy(value, vOffset, this.data, pos + this.keyLength,
				this.valueLength);
		this.count += 1;
		this.change = true;
		return true;
	}
}
