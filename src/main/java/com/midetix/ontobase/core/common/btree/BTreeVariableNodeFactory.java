/*
 * Builds nodes of one fixed length of at least 4096 bytes: leaves as BTreeNodeVariable and
 * internal nodes as BTreeNodeVariableKey with 4-byte values holding child IDs.
 */
package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.CoreException;

/**
 * 该类为变长节点数据结构的工厂类。
 */
public class BTreeVariableNodeFactory implements BTreeNodeFactory {

	private int nodeLen;

	/**
	 * Create the factories for creating the nodes.
	 */
	public BTreeVariableNodeFactory(int nodeLen) throws CoreException {
		if (nodeLen < 4096)
			throw new CoreException(30012);

		this.nodeLen = nodeLen;
	}

	/**
	 * 获取节点长度。
	 */
	@Override
	public int getSize() {
		return nodeLen;
	}

	/**
	 * 创建节点。
	 */
	@Override
	public BTreeNode create(int id, boolean isLeaf) throws CoreException {
		if (isLeaf)
			return new BTreeNodeVariable(id, nodeLen, isLeaf);
		else
			return new BTreeNodeVariableKey(id, nodeLen, 4, isLeaf);
	}

	/**
	 * 根据节点的二进制数据创建节点。
	 */
	@Override
	public BTreeNode create(int nodeID, byte[] buffer) throws CoreException {
		// Byte 0 is where BTreeNodeVariableKey keeps its leaf flag; the value 1 selects the leaf
		// class.
		if (buffer[0] == 1)
			return new BTreeNodeVariable(nodeID, nodeLen, buffer);
		else
			return new BTreeNodeVariableKey(nodeID, nodeLen, 4, buffer);
	}
}
