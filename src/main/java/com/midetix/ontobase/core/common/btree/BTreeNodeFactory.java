/*
 * Extends BlockFactory with creation of an empty leaf or index node by ID.
 */
package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.BlockFactory;
import com.midetix.ontobase.core.common.CoreException;

public interface BTreeNodeFactory extends BlockFactory
{
    int NODE_LEN = 8 * 1024; //bTree의 디스크상의 (8k블럭) 노드별 길이를 세팅한다.

    BTreeNode create(int id, boolean leaf)
            throws CoreException;
}
