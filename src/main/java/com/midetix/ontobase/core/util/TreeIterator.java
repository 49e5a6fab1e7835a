package com.midetix.ontobase.core.util;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.common.btree.BTree;
import com.midetix.ontobase.core.common.btree.BTreeNode;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;

import java.util.Iterator;

/**
 * Walks the leaves of a BTree from the first leaf, following each node's link, and returns its
 * keys as strings.
 */
public class TreeIterator<K> implements Iterator<K> {

	private BTree btree = null;
	private BTreeNode node = null;
	/**
	 * Position in node of the next key to return.
	 */
	int count = 0;
	public TreeIterator(BTree btree) {
		this.btree = btree;
		try {
			this.node = btree.getFirstLeafNode();
		} catch (CoreException e) {
			// The exception is printed and node stays null, so hasNext answers false.
			e.printStackTrace();
		}
	}

	@Override
	public boolean hasNext() {
		// After the last key of a node, moves on through the links, past leaves left empty; a link
		// of -1 ends the keys.
		while(node!=null && count>node.getCount()-1){
			try {
				node = btree.loadNode(this.node.getLink());
				count = 0;
			} catch (CoreException e) {
				e.printStackTrace();
				// Iterator methods cannot throw CoreException, so a failed load ends the walk.
				return false;
			}
		}
		return node!=null;
	}

	@Override
	public K next() {
		byte[] key = node.getKey(count++);
		if(key!=null)
			return (K) ByteArrayUtil.readString(key, 0, key.length);
		return null;
	}

	@Override
	public void remove() {
	}

}
