/*
 * Iterates the value texts of one key lazily by wrapping the rst range iterator that
 * KeyMultiValueManager builds for the key id. Each next call takes the value id from the second
 * half of an 8-byte main key and loads that text from valueNr. Built with no arguments, it has no
 * range iterator and reports no elements.
 */
package com.midetix.ontobase.core.mvaule;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.common.btree.RangeSearchBTree;
import com.midetix.ontobase.core.common.btree.RangeSearchBTreeIterator;
import com.midetix.ontobase.core.repository.NodeRepository;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

import java.util.Iterator;

public class MValueIterator implements Iterator<String> {

	NodeRepository valueNr;
	RangeSearchBTree rst;
	byte[] findKey;
	RangeSearchBTreeIterator iter;
	public MValueIterator(NodeRepository valueNr,RangeSearchBTree rst, RangeSearchBTreeIterator rangeSearchBTreeIterator) throws CoreException {
		this.valueNr = valueNr;
		this.rst = rst;
		iter = rangeSearchBTreeIterator;
	}
	public MValueIterator() throws CoreException {
	}

	@Override
	public boolean hasNext() {
		// False when there is no range iterator; a CoreException from the range iterator is
		// printed and also treated as false.
		try {
			if(iter==null){
				return false;
			}
			return iter.hasNext();
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void remove() {
	}

	@Override
	public String next() {
		// Entries not MAX_KEY_LEN bytes long are skipped inside the loop; a CoreException is
		// printed and null is returned.
		try {
			while (true) {
				byte[] next = iter.next();
				if (next.length != KeyMultiValueManager.MAX_KEY_LEN)
					continue;
				int rstid = ByteArrayUtil.readInt(next,
						KeyMultiValueManager.MAX_KEY_LEN / 2);
				ByteVector bv = valueNr.get(rstid);
				return ByteArrayUtil.readString(bv.array, bv.off, bv.len);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
