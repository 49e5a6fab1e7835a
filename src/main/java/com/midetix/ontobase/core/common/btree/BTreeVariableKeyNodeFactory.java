package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.CoreException;

/**
 * 该类用于变长键值B树结构节点的创建。
 */
public class BTreeVariableKeyNodeFactory implements BTreeNodeFactory {

	private int nodeLen;
	private int valueLen;

	/**
	 * Create the factories for creating the nodes.
	 */
	public BTreeVariableKeyNodeFactory(int nodeLen, int valueLen) throws CoreException {
		// Stricter than the node's own 1024-byte minimum, and still bound by its 65536 maximum.
		if (nodeLen < 4096)
			throw new CoreException(30012);// 节点长度小于最小限制长度，节点的最小限制长度为 4,096

		this.nodeLen = nodeLen;
		this.valueLen = valueLen;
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
	 * 
	 * @param id
	 *            节点ID。
	 * @param isLeaf
	 *            是否为叶子节点。
	 */
	@Override
	public BTreeNode create(int id, boolean isLeaf) throws CoreException {
		// Inner nodes always store 4-byte child IDs as values, whatever valueLen is.
		if (isLeaf)
			return new BTreeNodeVariableKey(id, nodeLen, valueLen, isLeaf);
		else
			return new BTreeNodeVariableKey(id, nodeLen, 4, isLeaf);
	}

	/**
	 * 根据已经存在的数据创建节点。
	 * 
	 * @param nodeID
	 *            节点ID。
	 * @param buffer
	 *            B树节点的数据。
	 */
	@Override
	public BTreeNode create(int nodeID, byte[] buffer) throws CoreException {
		// The first byte is the leaf flag written by writeHeader; 1 selects the leaf value length.
		if (buffer[0] == 1)
			return new BTreeNodeVariableKey(nodeID, nodeLen, valueLen, buffer);
		else
			return new BTreeNodeVariableKey(nodeID, nodeLen, 4, buffer);
	}
}
