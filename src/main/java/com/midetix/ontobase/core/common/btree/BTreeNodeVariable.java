/*
 * Implements a B-tree node whose keys and values vary in length and are packed into one fixed-size
 * byte array. A 7-byte header holds the leaf flag, the entry count and the link. A table of 4-byte
 * slots (value position, value length) follows, sorted by key, while each record's value and key
 * bytes are stacked from the array's end downward, so free space is the gap between the table and
 * the lowest record. Lookups binary-search the slots; insert, update and delete shift record bytes
 * and rebase slot positions, and split, merge, leftMove and rightMove move runs of records between
 * siblings. Header fields are cached in memory and written back into the array only by getData
 * while the node is marked changed.
 */
package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

public class BTreeNodeVariable implements BTreeNode {
  /**
   * The leaf flag is 1 byte at offset 0, the count 2 bytes at offset 1 and the link 4 bytes at
   * offset 3; the slot table starts right after.
   */
  public static final int headerLength = 7;

  /**
   * Record i's value starts at its slot position and its key follows directly, ending where record
   * i-1's value starts (or at nodeLength for i = 0), so key lengths are derived rather than
   * stored.
   */
  private byte[] data;
  private boolean leaf;
  private int id;
  private int nodeLength;
  private int count;
  /**
   * In a leaf, the id of the next sibling (-1 when none); in an internal node, the child for keys
   * below the first key, as next() and split use it.
   */
  private int link;
  /**
   * Set by the mutators; the data-array constructor leaves it false because the header was just
   * read from that array.
   */
  private boolean change;

  private final int posLength = 2; // 存储kv的位置数据长度
  private final int lenLength = 2; // 存储kv的长度数据长度
  private final int entryLength = posLength + lenLength;
  private int entryLimit;

  public BTreeNodeVariable(int id, int nodeLength, byte[] data) throws CoreException {
    // MIN_SIZE and MAX_SIZE are not declared here and come from BTreeNode.
    if (nodeLength < MIN_SIZE) {
      throw new CoreException(30002);
    } else if (nodeLength > MAX_SIZE) {
      throw new CoreException(30003);
    }
    this.id = id;
    this.nodeLength = nodeLength;
    this.setData(data);
    // Largest key + value + slot size one record may take, a third of the body; e.g. nodeLength
    // 4096 gives (4096 - 7) / 3 = 1363.
    entryLimit = ((nodeLength - headerLength) / 3);
  }

  public BTreeNodeVariable(int id, int nodeLength, boolean leaf) throws CoreException {
    if (nodeLength < MIN_SIZE) {
      throw new CoreException(30002);
    } else if (nodeLength > MAX_SIZE) {
      throw new CoreException(30003);
    }
    this.id = id;
    this.nodeLength = nodeLength;
    this.leaf = leaf;
    this.data = new byte[nodeLength];
    // A fresh node is empty with no link and is marked changed, so the first getData writes its
    // header.
    this.link = -1;
    this.count = 0;
    entryLimit = ((nodeLength - headerLength) / 3);
    change = true;
  }

  private void readHeader() throws CoreException {
    leaf = ByteArrayUtil.readBoolean(data, 0);
    count = ByteArrayUtil.readShort(data, 1);
    link = ByteArrayUtil.readInt(data, 3);
  }

  private void writeHeader() {
    ByteArrayUtil.writeBoolean(data, 0, leaf);
    ByteArrayUtil.writeShort(data, 1, count);
    ByteArrayUtil.writeInt(data, 3, link);
  }

  private void writePosition(int index, int position) {
    ByteArrayUtil.writeShort(data, headerLength + entryLength * index, position);
  }

  private void writeLength(int index, int length) {
    ByteArrayUtil.writeShort(data, headerLength + entryLength * index + posLength, length);
  }

  private void writeEntry(int index, int position, int length) {
    writePosition(index, position);
    writeLength(index, length);
  }

  private int getKeyOffset(int index) {
    return getValueOffset(index) + getValueLength(index);
  }

  private int getKeyLength(int index) {
    // E.g. nodeLength 64 and record 0's value at 54 with length 6: the key spans 60..64, length 4.
    int prevOff = index == 0 ? nodeLength : getValueOffset(index - 1);
    return prevOff - getKeyOffset(index);
  }

  private int getEntryOff(int index) {
    return headerLength + index * entryLength;
  }

  private int getValueOffset(int index) {
    // Masked so the 2-byte position reads as unsigned.
    return ByteArrayUtil.readShort(data, getEntryOff(index)) & 0xFFFF;
  }

  private int getValueLength(int index) {
    return ByteArrayUtil.readShort(data, getEntryOff(index) + posLength);
  }

  /**
   * Returns the matching index, or ~p = -(p + 1) for insertion point p; callers take -index - 1 as
   * the insertion point and -index - 2 as the last smaller key. An empty node gives ~0 = -1.
   */
  private int search(byte[] key, int off, int len) {
    int low = 0;
    int mid = 0;
    int high = count - 1;
    int diff = 0;
    while (low <= high) {
      mid = (low + high) >>> 1;
      diff = compareKey(key, off, len, mid);
      if (diff < 0) {
        high = mid - 1;
      } else if (diff > 0) {
        low = mid + 1;
      } else {
        return mid;
      }
    }
    // The last probe fixes the insertion point: after mid when the key was greater, at mid
    // otherwise.
    if (diff > 0) {
      return ~(mid + 1);
    }
    return ~mid;
  }

  /**
   * Unsigned byte-wise comparison; when one key is a prefix of the other the shorter sorts first,
   * e.g. {1} before {1, 0}.
   */
  private int compareKey(byte[] key, int off, int len, int index) {
    int keyOffset = getKeyOffset(index);
    int keyLength = getKeyLength(index);
    int length = len < keyLength ? len : keyLength;
    for (int i = 0; i < length; i++) {
      int diff = (key[off + i] & 0xff) - (data[keyOffset + i] & 0xff);
      if (diff != 0) {
        return diff;
      }
    }
    return len - keyLength;
  }

  private int getFreeSpace() {
    if (count == 0) {
      return nodeLength - headerLength;
    }
    // The lowest record belongs to the last slot; e.g. nodeLength 64, count 1 and value at 54 give
    // 54 - (7 + 4) = 43.
    return getValueOffset(count - 1) - (headerLength + count * entryLength);
  }

  /**
   * Moves this node's first index records (its smallest keys) to the end of node, then closes the
   * hole in this node's record area and slot table.
   */
  public void leftMove(int index, BTreeNodeVariable node) throws CoreException {
    int start = count == 0 ? nodeLength : getValueOffset(index - 1);
    int end = data.length;
    int limit = count == 0 ? nodeLength : getValueOffset(count - 1);
    int len = end - start;
    byte[] nData = node.getData().array;
    int nStart = node.count == 0 ? node.nodeLength : node.getValueOffset(node.count - 1);
    // The moved run reaches from record index-1's value to the array end and lands directly below
    // node's lowest record.
    System.arraycopy(this.data, start, nData, nStart - len, len);
    // The remaining records slide up by len to refill the array's tail.
    System.arraycopy(this.data, limit, this.data, limit + len, start - limit);
    int startInfo = getEntryOff(0);
    int endInfo = getEntryOff(index);
    int lenInfo = endInfo - startInfo;
    int nStartInfo = node.getEntryOff(node.count);
    System.arraycopy(this.data, startInfo, nData, nStartInfo, lenInfo);
    System.arraycopy(this.data, endInfo, this.data, startInfo, getEntryOff(count) - endInfo);
    int offset;
    for (int i = 0; i < count - index; i++) {
      offset = getValueOffset(i);
      writePosition(i, offset + len);
    }
    for (int i = node.count; i < node.count + index; i++) {
      offset = node.getValueOffset(i);
      // Rebases from this array's end to nStart; e.g. nodeLength 100, a record at 90 and nStart 60
      // give 90 - 100 + 60 = 50.
      node.writePosition(i, offset - node.nodeLength + nStart);
    }
    node.count += index;
    count -= index;
  }

  /**
   * Moves records index..count-1 (this node's largest keys, lowest bytes) to the front of node,
   * pushing node's records down by the moved byte count and its slots up.
   */
  public void rightMove(int index, BTreeNodeVariable node) throws CoreException {
    int start = count == 0 ? nodeLength : getValueOffset(count - 1);
    // Key offset plus key length equals the previous record's value offset, so end is the top of
    // record index; when index equals count this is start and len is 0.
    int end = count == 0 ? nodeLength : getKeyOffset(index) + getKeyLength(index);
    int len = end - start;
    byte[] nData = node.getData().array;
    int nStart = node.count == 0 ? node.nodeLength : node.getValueOffset(node.count - 1);
    int nEnd = nData.length;
    int nLen = nEnd - nStart;
    System.arraycopy(nData, nStart, nData, nStart - len, nLen);
    System.arraycopy(this.data, start, nData, node.nodeLength - len, len);
    int startInfo = getEntryOff(index);
    int endInfo = getEntryOff(count);
    int lenInfo = endInfo - startInfo;
    int nStartInfo = node.getEntryOff(0);
    int nEndInfo = node.getEntryOff(node.count);
    int nLenInfo = nEndInfo - nStartInfo;
    System.arraycopy(nData, nStartInfo, nData, nStartInfo + lenInfo, nLenInfo);
    System.arraycopy(this.data, startInfo, nData, nStartInfo, lenInfo);
    int offset;
    int moveCount = count - index;
    for (int i = 0; i < moveCount; i++) {
      offset = node.getValueOffset(i);
      // Moved records are rebased so that end becomes nodeLength in node.
      node.writePosition(i, offset + nodeLength - end);
    }
    for (int i = moveCount; i < node.count + moveCount; i++) {
      offset = node.getValueOffset(i);
      node.writePosition(i, offset - len);
    }
    node.count += moveCount;
    count -= moveCount;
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
    this.id = nodeID;
  }

  @Override
  public ByteVector getData() throws CoreException {
    if (change) {
      writeHeader();
    }
    return new ByteVector(data, 0, data.length);
  }

  @Override
  public void setData(byte[] data) throws CoreException {
    this.data = data;
    readHeader();
  }

  @Override
  public boolean getChanged() {
    return change;
  }

  @Override
  public void setChanged(boolean changed) {
    this.change = changed;
  }

  @Override
  public boolean isLeaf() {
    return leaf;
  }

  @Override
  public boolean isUnderflow() {
    // E.g. nodeLength 4096 underflows once more than 2048 - 7 = 2041 bytes are free.
    if (((nodeLength / 2) - headerLength) < getFreeSpace()) {
      return true;
    }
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
    change = true;
  }

  @Override
  public byte[] getKey(int index) {
    if (index < 0 || index >= count) {
      return null;
    }
    int len = getKeyLength(index);
    int off = getKeyOffset(index);
    byte[] key = new byte[len];
    System.arraycopy(data, off, key, 0, len);
    return key;
  }

  @Override
  public byte[] getValue(int index) {
    if (index < 0 || index >= count) {
      return null;
    }
    int len = getValueLength(index);
    int off = getValueOffset(index);
    byte[] value = new byte[len];
    System.arraycopy(data, off, value, 0, len);
    return value;
  }

  /**
   * Only for internal nodes, whose values are 4-byte child ids: returns the slot holding valueID,
   * -2 for the link child, or -1 when absent or in a leaf.
   */
  @Override
  public int findValue(int valueID) {
    if (leaf) {
      return -1;
    }
    if (valueID == link) {
      return -2;
    }
    for (int i = 0; i < count; i++) {
      int off = getValueOffset(i);
      int id = ByteArrayUtil.readInt(data, off);
      if (valueID == id) {
        return i;
      }
    }
    return -1;
  }

  /**
   * -2 stands for the link child, which comes before slot 0; leaves, out-of-range indexes and -2
   * itself give -1.
   */
  @Override
  public int beforeSibling(int index) {
    if (leaf) {
      return -1;
    }
    if (index < 0 || index > count - 1) {
      return -1;
    }
    if (index == 0) {
      return -2;
    }
    return index - 1;
  }

  /**
   * After the link child (-2) comes slot 0 when any slot exists; the last slot gives -1.
   */
  @Override
  public int afterSibling(int index) {
    if (leaf) {
      return -1;
    }
    if (index == -2 && count > 0) {
      return 0;
    }
    if (index < 0 || index >= count - 1) {
      return -1;
    }
    return index + 1;
  }

  /**
   * Returns the child to descend into: the exact match's child, else the last smaller key's child,
   * or link when the key is below every key.
   */
  @Override
  public int next(byte[] key, int off, int len) {
    if (leaf) {
      return -1;
    }
    int index = search(key, off, len);
    if (index >= 0) {
      return ByteArrayUtil.readInt(data, getValueOffset(index));
    }
    // E.g. keys [b, d] and key c: search gives -2, so index 0 and b's child.
    index = -index - 2;
    if (index < 0) {
      return link;
    }
    return ByteArrayUtil.readInt(data, getValueOffset(index));
  }

  /**
   * In a leaf, the index of the first key strictly greater, or -1 when none is here; e.g. keys [b,
   * d]: c gives 1, e gives search -3, index 1 and then -1.
   */
  @Override
  public int moreThan(byte[] key, int off, int len) throws CoreException {
    if (!leaf) {
      return -1;
    }
    int index = search(key, off, len);
    if (index >= 0) {
      if (index + 1 == count) {
        return -1;
      }
      return index + 1;
    }
    index = -index - 2;
    if (index + 1 == count) {
      return -1;
    }
    return index + 1;
  }

  /**
   * Index of the last key strictly below, -1 when none; e.g. keys [b, d]: a gives search -1 and so
   * -1, d gives 0.
   */
  @Override
  public int lessThan(byte[] key, int off, int len) throws CoreException {
    if (!leaf) {
      return -1;
    }
    int index = search(key, off, len);
    if (index >= 0) {
      return index - 1;
    }
    index = -index - 2;
    return index;
  }

  @Override
  public boolean isExist(byte[] key, int off, int len) {
    int index = search(key, off, len);
    if (index >= 0) {
      return true;
    }
    return false;
  }

  @Override
  public byte[] find(byte[] key, int off, int len) {
    int index = search(key, off, len);
    if (index >= 0) {
      int vLen = getValueLength(index);
      int vOff = getValueOffset(index);
      byte[] value = new byte[vLen];
      System.arraycopy(data, vOff, value, 0, vLen);
      return value;
    }
    return null;
  }

  /**
   * Replaces the value of an existing key, else inserts; false means too little free space, and
   * records above entryLimit throw.
   */
  @Override
  public boolean add(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws CoreException {
    if (entryLimit < kLen + vLen + entryLength) {
      throw new CoreException(30006);
    }
    int index = search(key, kOff, kLen);
    if (index >= 0) {
      return update(key, kOff, kLen, value, vOff, vLen);
    }
    return insert(key, kOff, kLen, value, vOff, vLen);
  }

  @Override
  public boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws CoreException {
    if (entryLimit < kLen + vLen + entryLength) {
      throw new CoreException(30006);
    }
    int index = search(key, kOff, kLen);
    if (index < 0) {
      throw new CoreException(30007);
    }
    // Positive when the new value is shorter. Only bytes below the value move, so the key above it
    // stays put; e.g. old length 8, new 5: lower bytes rise 3 and the value is written at the old
    // offset + 3, ending at the key.
    int shiftLen = getValueLength(index) - vLen;
    if (shiftLen != 0) {
      // Growth needs -shiftLen free bytes; on false nothing has changed.
      if (getFreeSpace() < -shiftLen) {
        return false;
      }
      int start = getValueOffset(count - 1);
      int end = getValueOffset(index);
      System.arraycopy(data, start, data, start + shiftLen, end - start);
      int insertPos = end + shiftLen;
      System.arraycopy(value, vOff, data, insertPos, vLen);
      int offset;
      for (int i = index; i < count; i++) {
        offset = getValueOffset(i);
        writePosition(i, offset + shiftLen);
      }
      writeLength(index, vLen);
    } else {
      System.arraycopy(value, vOff, data, getValueOffset(index), vLen);
    }
    change = true;
    return true;
  }

  @Override
  public boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws CoreException {
    if (entryLimit < kLen + vLen + entryLength) {
      throw new CoreException(30006);
    }
    int index = search(key, kOff, kLen);
    if (index >= 0) {
      throw new CoreException(30008);
    }
    if (getFreeSpace() < (kLen + vLen + entryLength)) {
      return false;
    }
    // Records from index onward slide down by key + value length and the new record fills the gap
    // under record index-1; e.g. nodeLength 64, one record at 54..64, a 3-byte key and 5-byte
    // value at index 0: the old record moves to 46..56, value 56..61, key 61..64.
    index = -index - 1;
    int start = count == 0 ? nodeLength : getValueOffset(count - 1);
    int end = count == 0 ? nodeLength : getKeyOffset(index) + getKeyLength(index);
    int shiftLen = kLen + vLen;
    System.arraycopy(data, start, data, start - shiftLen, end - start);
    int insertPos = end - shiftLen;
    System.arraycopy(value, vOff, data, insertPos, vLen);
    System.arraycopy(key, kOff, data, insertPos + vLen, kLen);
    int offset;
    for (int i = index; i < count; i++) {
      offset = getValueOffset(i);
      writePosition(i, offset - shiftLen);
    }
    start = getEntryOff(index);
    end = getEntryOff(count);
    // Slots index..count-1 move up one slot; the free-space check already counted those 4 bytes.
    System.arraycopy(data, start, data, start + entryLength, end - start);
    writeEntry(index, insertPos, vLen);
    count++;
    change = true;
    return true;
  }

  /**
   * Lower records rise by the removed value + key length, later slots are rebased by that amount
   * and the slot table closes up.
   */
  @Override
  public boolean delete(int index) throws CoreException {
    if (index < 0 || index >= count) {
      return false;
    }
    int start = getValueOffset(count - 1);
    int end = getValueOffset(index);
    int delLen = getValueLength(index) + getKeyLength(index);
    System.arraycopy(data, start, data, start + delLen, end - start);
    int offset;
    for (int i = index + 1; i < count; i++) {
      offset = getValueOffset(i);
      writePosition(i, offset + delLen);
    }
    int startInfo = getEntryOff(index + 1);
    int endInfo = getEntryOff(count);
    System.arraycopy(data, startInfo, data, startInfo - entryLength, endInfo - startInfo);
    count--;
    change = true;
    return true;
  }

  @Override
  public boolean delete(byte[] key, int off, int len) throws CoreException {
    int index = search(key, off, len);
    if (index < 0) {
      return false;
    }
    if (delete(index)) {
      change = true;
      return true;
    }
    return false;
  }

  /**
   * index is the pending record's insertion point, so its key must be absent; node receives the
   * upper records and v the separator for the parent.
   */
  @Override
  public boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode node,
      ByteVector v) throws CoreException {
    BTreeNodeVariable right = (BTreeNodeVariable) node;
    int index = search(key, kOff, kLen);
    index = -index - 1;
    int i = 0;
    int used = 0;
    boolean pendingLeft = false;
    // The split point is the first entry at which the used bytes, counting the pending key in
    // order, reach half the body. Entries from i onward go to the right node, and the pending
    // entry stays left only when it was counted, so each half keeps an entry and has room.
    int half = (nodeLength - headerLength) / 2;
    for (i = 0; i < count; i++) {
      if (i == index) {
        used += entryLength + kLen + vLen;
        pendingLeft = true;
        if (used >= half) {
          break;
        }
      }
      used += entryLength + getKeyLength(i) + getValueLength(i);
      if (used >= half) {
        i++;
        break;
      }
    }
    // The separator copies right's first key, which stays in right, and right joins the link chain
    // after this node.
    if (leaf) {
      rightMove(i, right);
      if (!pendingLeft) {
        right.add(key, kOff, kLen, value, vOff, vLen);
      } else {
        add(key, kOff, kLen, value, vOff, vLen);
      }
      byte[] find = right.getKey(0);
      v.set(find, 0, find.length);
      right.setLink(getLink());
      setLink(node.getID());
    } else {
      rightMove(i, right);
      if (!pendingLeft) {
        right.add(key, kOff, kLen, value, vOff, vLen);
      } else {
        add(key, kOff, kLen, value, vOff, vLen);
      }
      // Right's first record moves up: its child id becomes right's link, its key the separator,
      // and the record is removed.
      byte[] vb = right.getValue(0);
      right.setLink(ByteArrayUtil.readInt(vb, 0));
      byte[] kb = right.getKey(0);
      v.set(kb, 0, kb.length);
      right.delete(0);
    }
    change = true;
    right.change = true;
    return true;
  }

  /**
   * Pulls all of right sibling node's records in; false leaves both unchanged. The used size
   * includes right's header, so the room check overestimates.
   */
  @Override
  public boolean merge(BTreeNode node, byte[] key) throws CoreException {
    if (leaf) {
      // 注意右兄弟节点转让给左兄弟节点
      BTreeNodeVariable right = (BTreeNodeVariable) node;
      int free = getFreeSpace();
      int rightUsed = right.nodeLength - right.getFreeSpace();
      if (free < rightUsed) {
        return false;
      }
      right.leftMove(right.count, this);
      // This node takes right's place in the sibling chain.
      setLink(right.link);
    } else {
      BTreeNodeVariable right = (BTreeNodeVariable) node;
      int free = getFreeSpace();
      int rightUsed = right.nodeLength - right.getFreeSpace();
      if (free < rightUsed + entryLength + key.length + entryLength) {
        return false;
      }
      // The parent separator comes down as a record whose value is right's link child, ahead of
      // right's records so keys stay ordered.
      byte[] value = ByteArrayUtil.intToByte(right.getLink());
      append(key, 0, key.length, value, 0, value.length);
      right.leftMove(right.count, this);
    }
    return true;
  }

  /**
   * Adds after the last slot without searching, so order holds only for a key above every stored
   * key; an oversized record's key is cut, e.g. entryLimit 1363 and vLen 4 give kLen 1355.
   */
  @Override
  public boolean append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws CoreException {
    if (entryLimit < kLen + vLen + entryLength) {
      kLen = entryLimit - vLen - entryLength;
    }
    if (getFreeSpace() < (kLen + vLen + entryLength)) {
      return false;
    }
    // Packs the new record directly below the lowest record.
    int pos = count == 0 ? nodeLength : getValueOffset(count - 1);
    pos -= kLen + vLen;
    System.arraycopy(value, vOff, data, pos, vLen);
    System.arraycopy(key, kOff, data, pos + vLen, kLen);
    writeEntry(count, pos, vLen);
    count++;
    change = true;
    return true;
  }
}
