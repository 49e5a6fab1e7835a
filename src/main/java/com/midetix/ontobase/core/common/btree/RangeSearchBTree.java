package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.CoreException;

    /**
     * BTree that also answers range queries over its leaves.
     */
    public class RangeSearchBTree extends BTree
    {
        public RangeSearchBTree(boolean create, String name, int divSize, int cacheSize, BTreeNodeFactory factory)
                throws CoreException
        {
            super(create, name, divSize, cacheSize, factory);
        }

        /**
         * The keys from min to max, both included, in ascending order; the scan starts inside the
         * leaf that holds min, at its first key not below min.
         */
        public RangeSearchBTreeIterator findRange(byte[] min, byte[] max)
                throws CoreException
        {
            BTreeNode leaf = findNode(min, 0, min.length);

            // Starts one past the position lessThan gives; if that is past the leaf's last key,
            // hasNext moves on to the next leaf.
            return new RangeSearchBTreeIterator(this, leaf, leaf.lessThan(min, 0, min.length) + 1, max);
        }
    }
