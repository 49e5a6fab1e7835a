/*
 * Builds fixed-layout nodes: leaves get the configured key and value lengths, and index nodes keep
 * the key length but use 4-byte values for child IDs.
 */
package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.CoreException;

public class BTreeFixedNodeFactory implements BTreeNodeFactory
{
    private int nodeLen;

    private int keyLen;

    private int valueLen;

    public BTreeFixedNodeFactory(int nodeLen, int keyLen, int valueLen)
    {
        this.nodeLen = nodeLen;

        this.keyLen = keyLen;

        this.valueLen = valueLen;
    }

    public int getSize()
    {
        return nodeLen;
    }

    public BTreeNode create(int id, boolean leaf)
            throws CoreException
    {
        if(leaf)
        {
            return new BTreeNodeFixed(id, nodeLen, keyLen, valueLen, leaf);
        }

        // Index entries hold a 4-byte child ID, whatever the leaf value length is.
        return new BTreeNodeFixed(id, nodeLen, keyLen, 4, leaf);
    }

    public BTreeNode create(int id, byte[] data)
            throws CoreException
    {
        // A first byte of 1 marks a stored leaf and picks the leaf value length.
        if(data[0] == 1)
        {
            return new BTreeNodeFixed(id, nodeLen, keyLen, valueLen, data);
        }

        return new BTreeNodeFixed(id, nodeLen, keyLen, 4, data);
    }
}
