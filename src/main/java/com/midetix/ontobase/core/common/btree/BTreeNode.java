/*
 * Contract for B+ tree nodes that BTree drives. BTree uses link as a leaf's right neighbour and as
 * an index node's leftmost child. findValue and afterSibling give entry indexes, with negative
 * meaning none, and next gives the child ID to descend into. insert, add, append and update return
 * false when the node cannot take the pair, which makes BTree split; split fills the new node and
 * mid, and merge pulls right, with an optional separator key, into this node.
 */
package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.Block;
import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.vector.ByteVector;

public interface BTreeNode extends Block
{
    /**
     * 16384 bytes, twice the 8192-byte NODE_LEN; MIN_SIZE is 1024 and MAX_SIZE 65536.
     */
    int DEFAULT_SIZE = BTreeNodeFactory.NODE_LEN * 2;

    int MIN_SIZE = DEFAULT_SIZE / 16;

    int MAX_SIZE = DEFAULT_SIZE * 4;

    int getCount();

    boolean isLeaf();

    boolean isUnderflow();

    int getLink();

    void setLink(int link);

    byte[] getKey(int index);

    byte[] getValue(int index);

    int findValue(int id);

    int beforeSibling(int index);

    int afterSibling(int index);

    int next(byte[] key, int off, int len);

    int moreThan(byte[] key, int off, int len)
            throws CoreException;


    int lessThan(byte[] key, int off, int len)
            throws CoreException;

    boolean isExist(byte[] key, int off, int len);

    byte[] find(byte[] key, int off, int len);

    /**
     * 정렬된 데이터중 어디에 들어갈지 모를때 이 방법을 사용한다.
     */
    boolean add(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
            throws CoreException;

    /**
     * key의 value 값을 업데이트 한다.
     */
    boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
            throws CoreException;

    /**
     * 필요한 만큼 자동으로 리빌드 한다 데이터를 추가하고 난 후에.
     */
    boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
            throws CoreException;

    boolean delete(int index)
            throws CoreException;

    boolean delete(byte[] key, int off, int len)
            throws CoreException;

    boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode newNode, ByteVector mid)
            throws CoreException;

    boolean merge(BTreeNode right, byte[] key)
            throws CoreException;

    boolean append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
            throws CoreException;
}
