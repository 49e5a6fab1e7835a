package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.repository.RepositoryIterator;

import java.util.Arrays;

    /**
     * Walks the leaves from a start position along their links and yields keys up to max, which
     * is included; keys compare as unsigned bytes, as the nodes compare them.
     */
    public class RangeSearchBTreeIterator implements RepositoryIterator
    {
        private final BTree tree;

        private final byte[] max;

        private BTreeNode node;

        private int index;

        public RangeSearchBTreeIterator(BTree tree, BTreeNode node, int index, byte[] max)
        {
            this.tree = tree;

            this.node = node;

            this.index = index;

            this.max = max;
        }

        /**
         * May load leaves, hence the CoreException; calling it again without next() yields the
         * same key.
         */
        public boolean hasNext()
                throws CoreException
        {
            // Leaves left empty by deletes are passed over; a link of -1 ends the chain.
            while(node != null && index >= node.getCount())
            {
                node = tree.loadNode(node.getLink());

                index = 0;
            }

            // Unsigned, so a key byte 0x80 sorts above 0x7F; a key equal to max is still yielded.
            return node != null && Arrays.compareUnsigned(node.getKey(index), max) <= 0;
        }

        public byte[] next()
                throws CoreException
        {
            // Once past max or past the last leaf, next() returns null instead of throwing.
            return hasNext() ? node.getKey(index++) : null;
        }
    }
