/*
 * Keeps a disk-backed B+ tree of byte-array keys and values in a BlockFile, with nodes made by a
 * BTreeNodeFactory and held in a BlockCache. Lookups go down from root through each index node's
 * next() to a leaf. Changes first record the root-to-leaf path with traverse, and split,
 * splitAppend, merge and indexMerge then pop and peek that path to fix parents upward. A leaf's
 * link is its right neighbour; an index node's link is its leftmost child, and each of its entries
 * maps a separator key to a 4-byte child ID. Freed IDs go onto a chain of BlockFree pages and are
 * handed out again before new IDs. The 24-byte header holds the counters and the root and
 * free-list IDs, which flush writes along with the root, the changed cached nodes and the free
 * head.
 */
package com.midetix.ontobase.core.common.btree;

import com.midetix.ontobase.core.common.Block;
import com.midetix.ontobase.core.common.BlockCache;
import com.midetix.ontobase.core.common.BlockFile;
import com.midetix.ontobase.core.common.BlockFree;
import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.util.array.ByteArrayUtil;
import com.midetix.ontobase.core.util.vector.ByteVector;

import java.util.concurrent.locks.ReentrantLock;

    public class BTree
    {
        /**
         * Six 4-byte ints: lastID, level, leafCount, freeCount, root ID and free-list head ID, at
         * offsets 0, 4, 8, 12, 16 and 20.
         */
        protected final int headerLength = 24;

        /**
         * Byte size of every node and free-list page, taken from the factory.
         */
        protected final int nodeLength;

        protected BlockFile file;

        protected BTreeNodeFactory factory;

        protected BlockCache cache;

        protected ByteVector header;

        /**
         * Rightmost leaf and target of append, so ascending appends skip the descent until it
         * fills.
         */
        protected BTreeNode current;

        /**
         * Head page of the chain of freed IDs, or null when none is waiting; older pages hang off
         * its link.
         */
        protected BlockFree free;

        protected BTreeNode root;

        /**
         * Highest ID taken from the fresh range; it is -1 in a new tree, so the first node, the
         * root leaf, gets ID 0.
         */
        protected int lastID;

        protected int leafCount;

        protected int freeCount;

        /**
         * Number of levels, where 1 means the root is a leaf; traverse sizes its stack with it.
         */
        protected int level;

        /**
         * Guards the public operations; it is reentrant, so close can call flush while holding it.
         */
        protected ReentrantLock lock;

        public BTree(boolean create, String name, int divSize, int cacheSize, BTreeNodeFactory factory)
                throws CoreException
        {
            nodeLength = factory.getSize();

            file = new BlockFile(create, name, divSize, headerLength, nodeLength);

            this.factory = factory;

            cache = new BlockCache(cacheSize);

            byte[] h = new byte[headerLength];

            header = new ByteVector(h, 0, h.length);

            // create true starts an empty tree with one root leaf; false rebuilds the state from
            // the stored header.
            if(create)
            {
                initHeader();
            }
            else
            {
                readHeader();
            }

            lock = new ReentrantLock();
        }

        protected void initHeader()
                throws CoreException
        {
            lastID = -1;

            level = 1;

            leafCount = 0;

            freeCount = 0;

            root = null;

            free = null;

            // writeHeader runs while root is still null, so the stored root ID stays -1 until a
            // later flush writes the real one.
            writeHeader();

            // With lastID at -1 and no free list, this root leaf gets ID 0.
            root = createNode(true);

            current = root;
        }

        protected void readHeader()
                throws CoreException
        {
            file.readHeader(header);

            // Read order and offsets match writeHeader.
            lastID = ByteArrayUtil.readInt(header.array, header.off);

            level = ByteArrayUtil.readInt(header.array, header.off + 4);

            leafCount = ByteArrayUtil.readInt(header.array, header.off + 8);

            freeCount = ByteArrayUtil.readInt(header.array, header.off + 12);

            int rootID = ByteArrayUtil.readInt(header.array, header.off + 16);

            int freeID = ByteArrayUtil.readInt(header.array, header.off + 20);

            // -1 in either slot means no node.
            root = (rootID == -1) ? null : loadNode(rootID);

            free = (freeID == -1) ? null : loadFree(freeID);

            // Ascending appends continue in the rightmost leaf, reached through each index node's
            // last child.
            current = root;

            while(!current.isLeaf())
            {
                // An index node with no entries has only its link child; otherwise the last
                // entry's value holds the child ID as an int at offset 0.
                int last = current.getCount() - 1;

                current = loadNode((last < 0) ? current.getLink() : ByteArrayUtil.readInt(current.getValue(last), 0));
            }
        }

        protected void writeHeader()
                throws CoreException
        {
            ByteArrayUtil.writeInt(header.array, header.off, lastID);

            ByteArrayUtil.writeInt(header.array, header.off + 4, level);

            ByteArrayUtil.writeInt(header.array, header.off + 8, leafCount);

            ByteArrayUtil.writeInt(header.array, header.off + 12, freeCount);

            // A null root or free list is stored as -1, which readHeader turns back into null.
            int rootID = (root == null) ? -1 : root.getID();

            ByteArrayUtil.writeInt(header.array, header.off + 16, rootID);

            int freeID = (free == null) ? -1 : free.getID();

            ByteArrayUtil.writeInt(header.array, header.off + 20, freeID);

            file.writeHeader(header);
        }

        protected void addCache(Block node)
                throws CoreException
        {
            // Adding a node can push another block out of the cache; a pushed-out block that was
            // changed is written at once, or its edits would be lost.
            Block deleted = cache.add(node.getID(), node);

            if(deleted != null && deleted.getChanged())
            {
                file.write(deleted);
            }
        }

        protected BTreeNode createNode(boolean leaf)
                throws CoreException
        {
            // The ID comes from the free list if one is waiting, otherwise from the fresh range.
            BTreeNode node = factory.create(createNodeID(), leaf);

            addCache(node);

            return node;
        }

        //lastID 를 증가 시킨다 그리고 free 를 사용할 수 있다면 그값을 사용 한다.
        protected int createNodeID()
                throws CoreException
        {
            // Example: a head page with one ID left hands it out, its count drops to 0, and the
            // head moves to the page in its link, or to null if the link is -1; freeCount drops by
            // one either way.
            if(free != null)
            {
                int id = free.getFree();

                // A negative result means the head page has nothing to give, so a fresh ID is
                // used.
                if(id >= 0)
                {
                    if(free.getCount() == 0)
                    {
                        int link = free.getLink();

                        if(link == -1)
                        {
                            free = null;
                        }
                        else
                        {
                            free = loadFree(link);
                        }
                    }

                    freeCount--;

                    return id;
                }
            }

            // Stops before the counter wraps to a negative value, which elsewhere means no node.
            if(lastID == Integer.MAX_VALUE)
            {
                throw new CoreException("더이상 아이디를 추가할 수 없습니다.");
            }

            return ++lastID;
        }

        protected BlockFree loadFree(int id)
                throws CoreException
        {
            if(id < 0)
                return null;

            byte[] data = file.read(id);

            return new BlockFree(id, nodeLength, data);
        }

        protected void free(int id)
                throws CoreException
        {
            // The freed node is dropped from the cache without being written, since its contents
            // no longer matter.
            cache.remove(id);

            // With no free list the freed block itself becomes the head page; when the head is
            // full, the freed block becomes a new head linked to the old one, which is written
            // first because it will no longer be held in memory.
            if(free == null)
            {
                free = new BlockFree(id, nodeLength);
            }
            else if(!free.addFree(id))
            {
                BlockFree newFree = new BlockFree(id, nodeLength);

                newFree.setLink(free.getID());

                if(free.getChanged())
                {
                    file.write(free);
                }

                free = newFree;
            }

            // The count rises on every call, including when the ID became a free-list page.
            freeCount++;
        }

        /**
         * Takes the full node from the top of stack and the pair that did not fit into it.
         * node.split divides the node's entries plus the new pair between node and a new sibling
         * of the same kind and copies the separator into mid. The separator and the sibling's ID
         * then go to the parent, and a full parent is split the same way by recursion, so a split
         * can climb to the root; the result is always true.
         */
        protected boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeStack stack)
                throws CoreException
        {
            BTreeNode node = stack.pop();

            BTreeNode newNode = createNode(node.isLeaf());

            if(newNode.isLeaf())
                leafCount++;


            ByteVector mid = new ByteVector();
            /* 노드가 나눈다 */
            node.split(key, kOff, kLen, value, vOff, vLen, newNode, mid);

            // A split root gets a new index root: its link keeps the old root as left child and
            // its single entry maps mid to the new sibling, so level grows by one.
            if(node.getID() == root.getID())
            {
                BTreeNode newRoot = createNode(false);

                // 작은거 끼리 합처진다.
                newRoot.setLink(root.getID());

                // The old root goes back into the cache so that, no longer held as root, it is
                // still written on eviction or flush.
                addCache(root);

                root = newRoot; // 새로운 루트가 정의 되었다.

                level++;

                byte[] nodeID = ByteArrayUtil.intToByte(newNode.getID());

                // The new root is empty, so this insert has room.
                root.insert(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length);

                return true;
            }

            byte[] nodeID = ByteArrayUtil.intToByte(newNode.getID());
            // 부모 노드를 얻어온다.
            BTreeNode parent = stack.peek(0);

            // A full parent takes the separator and child ID as its own overflowing pair.
            if(!parent.insert(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length))
            {
                return split(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length, stack);
            }

            return true;
        }

        /**
         * Append-only counterpart of split for ascending keys: nothing is redistributed, the full
         * node keeps all its entries, and the new sibling starts with only the incoming pair.
         * Parents receive the separator through append, and recursion handles full ancestors.
         */
        protected boolean splitAppend(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeStack stack)
                throws CoreException
        {
            BTreeNode node = stack.pop();

            BTreeNode newNode = createNode(node.isLeaf());

            if(newNode.isLeaf())
                leafCount++;


            ByteVector mid = new ByteVector();

            if(node.isLeaf())
            {
                // A full leaf gets a new right neighbour holding only the new pair, chained
                // through the old leaf's link, and the new key becomes the separator.
                newNode.append(key, kOff, kLen, value, vOff, vLen);

                node.setLink(newNode.getID());

                mid.set(key, kOff, kLen);

                // The filled leaf is written at once, and the new leaf becomes current for later
                // appends.
                file.write(current);

                current = newNode;
            }
            else
            {
                // For an index node the incoming value is a child ID: it becomes the new node's
                // leftmost child through link, and the key moves up as separator, so the new index
                // node starts with no entries.
                newNode.setLink(ByteArrayUtil.readInt(value, vOff));

                mid.set(key, kOff, kLen);
            }


            if(node.getID() == root.getID())
            {
                BTreeNode newRoot = createNode(false);

                newRoot.setLink(root.getID());

                addCache(root);

                root = newRoot;

                level++;

                byte[] nodeID = ByteArrayUtil.intToByte(newNode.getID());

                root.append(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length);

                return true;
            }

            byte[] nodeID = ByteArrayUtil.intToByte(newNode.getID());

            BTreeNode parent = stack.peek(0);

            if(!parent.append(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length))
            {
                return splitAppend(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length, stack);
            }

            return true;
        }

        /**
         * Repairs an underflowing index node taken from stack by merging it with its right sibling
         * on the same level and pulling their separator key down. The sibling is found by walking
         * up until an ancestor has an entry after the current branch, traversing by that entry's
         * key, and cutting the path back to this node's depth.
         */
        protected void indexMerge(BTreeStack stack)
                throws CoreException
        {
            BTreeNode node = stack.pop();

            if(node.getID() == root.getID())
            {
                // A root index node with no entries is replaced by its link child, and level drops
                // each time; a leaf root is left as it is.
                while(root.getCount() == 0 && !root.isLeaf())
                {
                    int next = root.getLink();

                    if(next >= 0)
                    {
                        BTreeNode newRoot = loadNode(next);

                        free(root.getID());

                        root = newRoot;

                        level--;
                    }
                }

                return;
            }

            BTreeNode parent = stack.peek(0);


            BTreeStack rightStack = null;

            int nid = node.getID();

            // The stack now holds only ancestors, so the sibling path is cut to scnt + 1 entries
            // to end on this node's level.
            int scnt = stack.getCount();

            for(int i = 0; i < scnt; i++)
            {
                BTreeNode n = stack.pop();

                // nid follows the branch upward. Example: if node is its parent's last child,
                // afterSibling gives a negative index, and the grandparent is searched for the
                // parent's ID instead.
                int v = n.findValue(nid);

                int idx = n.afterSibling(v);

                if(idx >= 0)
                {
                    byte[] key = n.getKey(idx);

                    rightStack = traverse(key, 0, key.length);

                    while(scnt + 1 != rightStack.getCount())
                    {
                        rightStack.pop();
                    }

                    break;
                }

                nid = n.getID();
            }

            // If nothing lies to the right on this level, the node is left underflowing.
            if(rightStack == null || rightStack.getCount() == 0)
            {
                return;
            }

            BTreeNode right = rightStack.pop();

            int rightID = right.getID();

            byte[] key = null;

            // The separator for right is the key of the entry pointing to it in the nearest
            // ancestor on its path that holds its ID; merge pulls it down.
            int rcnt = rightStack.getCount();

            for(int i = 0, idx = -1; i < rcnt; i++, i++)
            {
                BTreeNode n = rightStack.peek(i);

                idx = n.findValue(rightID);

                if(idx >= 0)
                {
                    key = n.getKey(idx);

                    break;
                }
            }

            if(key == null)
            {
                return;
            }


            // Same parent: after the merge the parent loses the entry for right, right's ID is
            // freed, and an underflowing parent is repaired by recursing on rightStack, whose top
            // is that parent.
            int find = parent.findValue(rightID);

            if(find >= 0)
            {
                if(node.merge(right, key))
                {
                    parent.delete(find);

                    free(right.getID());

                    if(parent.isUnderflow())
                    {
                        indexMerge(rightStack);
                    }
                    return;
                }
            }
            else
            {
                // Different parent: after the merge, the nearest ancestor of right that has
                // entries makes its first entry's child its link, and its first key replaces, one
                // level higher, the entry that pointed to it; if that level is full it is split
                // along a clone of the path.
                if(node.merge(right, key))
                {
                    int cnt = rightStack.getCount();

                    for(int i = 0; i < cnt; i++)
                    {
                        BTreeNode n = rightStack.pop();

                        if(n.getCount() > 0)
                        {
                            byte[] k = n.getKey(0);

                            n.setLink(ByteArrayUtil.readInt(n.getValue(0), 0));

                            int id = n.getID();

                            // The clone is used up by the upward search, which leaves rightStack
                            // whole for the indexMerge on n.
                            BTreeStack clone = rightStack.clone();

                            int ccnt = clone.getCount();

                            for(int j = 0, idx = -1; j < ccnt; j++)
                            {
                                BTreeNode nn = clone.pop();

                                if(nn == null)
                                {
                                    break;
                                }

                                idx = nn.findValue(id);

                                if(idx >= 0)
                                {
                                    nn.delete(idx);

                                    byte[] v2 = ByteArrayUtil.intToByte(id);

                                    if(!nn.add(k, 0, k.length, v2, 0, v2.length))
                                    {
                                        clone.push(nn);

                                        split(k, 0, k.length, v2, 0, v2.length, clone);
                                    }

                                    break;
                                }
                                else
                                {
                                    // When this level does not hold id, its own ID is searched for
                                    // one level higher.
                                    id = nn.getID();
                                }
                            }

                            // The first entry goes once its child has moved into link.
                            n.delete(0);

                            if(n.isUnderflow())
                            {
                                rightStack.push(n);

                                indexMerge(rightStack);
                            }

                            return;
                        }
                    }

                    // Reached only when no ancestor of right had any entries.
                    free(right.getID());
                }
            }
        }

        /**
         * Handles an underflowing leaf on top of stack after a delete by merging it with rightID,
         * the right neighbour taken from the leaf's link. Whether the parent holds rightID tells a
         * neighbour under the same parent from one under another parent.
         */
        protected void merge(BTreeStack stack, int rightID)
                throws CoreException
        {
            BTreeNode node = stack.pop();

            BTreeNode parent = stack.peek(0);// 부모 노드를 얻는다.

            // rightID 는 링크 노드입니....그런데 패런트에 rightID가 있는지 비교 연산을 한다.
            int find = parent.findValue(rightID);

            if(find < 0)
            {
                // Under another parent the neighbour's path is found as in indexMerge; traverse
                // ends at the leaf level, so the path needs no trimming.
                BTreeStack rightStack = null;

                int nid = node.getID();

                int scnt = stack.getCount();

                for(int i = 0; i < scnt; i++)
                {
                    BTreeNode n = stack.pop();

                    int v = n.findValue(nid);

                    // 다음 노드에서 오른쪽의 위치값을 얻는다.
                    int idx = n.afterSibling(v);

                    if(idx >= 0)
                    {
                        // 다음 노드에서 key index값을 추출한다.
                        byte[] key = n.getKey(idx);

                        // 오른쪽 형제 노드까지의 경로를 얻는다.
                        rightStack = traverse(key, 0, key.length);

                        break;
                    }


                    nid = n.getID();
                }

                if(rightStack == null || rightStack.getCount() == 0)
                {
                    return;
                }

                BTreeNode right = rightStack.pop();

                // Merging with a null key joins two leaves, so no separator is pulled down from an
                // index node. Only a parent of right that has a key to give up lets the leaves
                // merge; otherwise the leaf is left underflowing.
                if(rightStack.peek(0).getCount() > 0 && node.merge(right, null))
                {
                    free(right.getID());

                    // Every merged leaf lowers the leaf count by one.
                    leafCount--;

                    int cnt = rightStack.getCount();

                    for(int i = 0; i < cnt; i++)
                    {
                        BTreeNode n = rightStack.pop();

                        // As in indexMerge, the nearest ancestor with entries makes its first
                        // entry's child its link and moves its first key up to replace the entry
                        // pointing at it.
                        if(n.getCount() > 0)
                        {
                            byte[] k = n.getKey(0);

                            n.setLink(ByteArrayUtil.readInt(n.getValue(0), 0));

                            int id = n.getID();

                            BTreeStack clone = rightStack.clone();

                            int ccnt = clone.getCount();

                            boolean pathSplit = false;

                            for(int j = 0, idx = -1; j < ccnt; j++)
                            {
                                BTreeNode nn = clone.pop();

                                if(nn == null)
                                {
                                    break;
                                }

                                idx = nn.findValue(id);

                                if(idx >= 0)
                                {
                                    nn.delete(idx);

                                    byte[] v2 = ByteArrayUtil.intToByte(id);

                                    if(!nn.add(k, 0, k.length, v2, 0, v2.length))
                                    {
                                        clone.push(nn);

                                        // The split changes the path above n, so rightStack is
                                        // not used for merging n afterwards.
                                        pathSplit = true;

                                        split(k, 0, k.length, v2, 0, v2.length, clone);
                                    }

                                    break;
                                }
                                else
                                {
                                    id = nn.getID();
                                }
                            }

                            n.delete(0);

                            if(!pathSplit && n.isUnderflow())
                            {
                                rightStack.push(n);

                                indexMerge(rightStack);
                            }

                            return;
                        }
                    }
                }
            }
            else
            {
                // Under the same parent, after the merge the parent entry for the neighbour is
                // deleted and, if the parent underflows, indexMerge repairs it from stack, whose
                // top is now that parent.
                BTreeNode right = loadNode(rightID);

                if(node.merge(right, null))
                {
                    parent.delete(find);

                    free(right.getID());

                    leafCount--;

                    if(parent.isUnderflow()) //부모 노드가 언더플로우 되면
                    {
                        indexMerge(stack);
                    }
                }
            }
        }

        /**
         * Records the descent for key: each index node is pushed and then the leaf, so peek(0) is
         * the leaf and each pop moves up one level. A negative child ID from next stops with a
         * CoreException.
         */
        protected BTreeStack traverse(byte[] key, int off, int len)
                throws CoreException
        {
            BTreeStack stack = new BTreeStack(level);

            BTreeNode node = null;

            int nodeID;

            node = root;// 루트 노드부터 시작한다.

            while(!node.isLeaf())// 말단 노드까지 이동한다.
            {
                stack.push(node);// STACK에 부모 노드를 쌓아둔다.

                nodeID = node.next(key, off, len);

                if(nodeID < 0)
                    throw new CoreException(30011);

                node = loadNode(nodeID);
            }

            stack.push(node); //말단 노드까지 모두 쌓아둔다.

            return stack;
        }

        /**
         * Follows each index node's link, its leftmost child, down to the leftmost leaf, where a
         * scan along leaf links can begin.
         */
        public BTreeNode getFirstLeafNode()
                throws CoreException
        {
            lock.lock();

            try
            {
                BTreeNode firstNode = null;

                int nodeID;

                firstNode = root;// 가장 최상의 링크 노드를 얻는다.

                while(!firstNode.isLeaf())// 말단 노드에 도달할 때까지 한다.
                {
                    nodeID = firstNode.getLink();

                    if(nodeID < 0)
                    {
                        throw new CoreException("트리에서 엔트리를 찾는 도중 에러가 발생하였습니다.");
                    }

                    firstNode = loadNode(nodeID);
                }

                return firstNode;
            }
            finally
            {
                lock.unlock();
            }
        }

        /**
         * Returns the cached node, or reads it from the file and caches it; negative IDs give
         * null. A read can push out and write another changed block.
         */
        public BTreeNode loadNode(int id)
                throws CoreException
        {
            if(id < 0)
            {
                return null;
            }

            Block node = cache.get(id);

            if(node == null)
            {
                byte[] data = file.read(id);

                node = factory.create(id, data);

                addCache(node);
            }

            return (BTreeNode) node;
        }

        public BTreeNode getRoot()
        {
            return root;
        }

        public int getLevel()
        {
            return level;
        }

        /**
         * 해당 하는 key 값을 찾는다. 찾는 기준 노드는 말단 노드이다.
         */
        public boolean exist(byte[] key, int off, int len)
                throws CoreException
        {
            lock.lock();

            try
            {
                BTreeNode node = null;

                int nodeID;

                node = root;// 루트 노드부터 시작한다.

                // Descends like traverse but keeps no path, since nothing is changed.
                while(!node.isLeaf())// 말단 노드까지 이동한다.
                {
                    nodeID = node.next(key, off, len);

                    if(nodeID < 0)
                        throw new CoreException(30011);

                    node = loadNode(nodeID);
                }

                return node.isExist(key, off, len);
            }
            finally
            {
                lock.unlock();
            }
        }

    /*
        실제 해당하는 key의 value 값을 가져온다.
     */
        public byte[] find(byte[] key, int off, int len)
                throws CoreException
        {
            lock.lock();

            try
            {
                BTreeNode node = null;

                int nodeID;

                node = root;// 루트 노드부터 시작한다. (인덱스 노드)

                while(!node.isLeaf())// 말단 노드까지 이동한다. (실제 데이터 노드)
                {
                    nodeID = node.next(key, off, len);

                    if(nodeID < 0)
                        throw new CoreException(30011);

                    node = loadNode(nodeID);
                }

                return node.find(key, off, len);
            }
            finally
            {
                lock.unlock();
            }
        }

        public BTreeNode findNode(byte[] key, int off, int len)
                throws CoreException
        {
            lock.lock();

            try
            {
                BTreeNode node = null;

                int nodeID;

                node = root;// 루트 노드부터 시작한다. (인덱스 노드)

                while(!node.isLeaf())// 말단 노드까지 이동한다. (실제 데이터 노드)
                {
                    nodeID = node.next(key, off, len);

                    if(nodeID < 0)
                        throw new CoreException(30011);

                    node = loadNode(nodeID);
                }

                // Returns the leaf whose key range covers key, whether or not key is stored in it.
                return node;
            }
            finally
            {
                lock.unlock();
            }
        }

    /*
        - key 값을 삽입한다.
     */
        public boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
                throws CoreException
        {
            lock.lock();

            try
            {
                // 키를 비교해가면서, 노드의 위치 값을 찾아서 삽입한다.
                BTreeStack stack = traverse(key, kOff, kLen);
                // 트리에서 말단 노드를 얻어온다
                BTreeNode leaf = stack.peek(0);

                // A full leaf hands the pair to split, which places it in one of the two halves;
                // the method returns true whatever the leaf or split reported.
                if(!leaf.insert(key, kOff, kLen, value, vOff, vLen))
                {
                    split(key, kOff, kLen, value, vOff, vLen, stack);
                }
            }
            finally
            {
                lock.unlock();
            }

            return true;
        }

        public boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
                throws CoreException
        {
            lock.lock();

            try
            {
                BTreeStack stack = traverse(key, kOff, kLen);

                BTreeNode leaf = stack.peek(0);

                if(leaf.update(key, kOff, kLen, value, vOff, vLen))
                {
                    return true;
                }

                // When the leaf cannot take the new value in place, the old entry is removed and
                // the pair goes through split, which returns true.
                leaf.delete(key, kOff, kLen);

                return split(key, kOff, kLen, value, vOff, vLen, stack);
            }
            finally
            {
                lock.unlock();
            }
        }

        public void delete(byte[] key, int off, int len)
                throws CoreException
        {
            lock.lock();

            try
            {
                BTreeStack stack = traverse(key, off, len);

                BTreeNode leaf = stack.peek(0);

                if(leaf.delete(key, off, len))
                {
                    // Only an underflowing leaf whose link is positive, a right neighbour, is
                    // merged; any other leaf is left underflowing.
                    if(leaf.isUnderflow())
                    {
                        int rightID = leaf.getLink();

                        if(rightID > 0)
                        {
                            merge(stack, rightID);
                        }
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }

        public boolean append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
                throws CoreException
        {
            lock.lock();

            try
            {
                // The cached copy is the one written back, since flush and eviction leave current
                // outside the cache; a leaf root stays the root object, which flush writes.
                if(current != root)
                    current = loadNode(current.getID());

                if(!current.append(key, kOff, kLen, value, vOff, vLen))
                {
                    // When current is full, traverse builds the path for splitAppend, which starts
                    // a new rightmost leaf holding the pair.
                    BTreeStack stack = traverse(key, kOff, kLen);

                    splitAppend(key, kOff, kLen, value, vOff, vLen, stack);
                }
            }
            finally
            {
                lock.unlock();
            }

            return true;
        }

        public boolean checkInsert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
                throws CoreException
        {
            lock.lock();

            try
            {
                BTreeStack stack = traverse(key, kOff, kLen);

                BTreeNode leaf = stack.peek(0);

                // A key already in the leaf gives false with nothing changed; otherwise this
                // behaves like insert.
                if(leaf.isExist(key, kOff, kLen))
                {
                    return false;
                }

                if(!leaf.insert(key, kOff, kLen, value, vOff, vLen))
                {
                    split(key, kOff, kLen, value, vOff, vLen, stack);
                }
            }
            finally
            {
                lock.unlock();
            }

            return true;
        }

        public void writeCache()
                throws CoreException
        {
            // Writes each changed cached block and then empties the cache, so later reads go to
            // the file; it takes no lock, and flush calls it while holding one.
            BlockCache.BlockIterator iter = cache.getIterator();

            while(iter.hasNext())
            {
                Block block = iter.next();

                if(block.getChanged())
                {
                    file.write(block);
                }
            }

            cache.clear();
        }

        public void writeFree()
                throws CoreException
        {
            if(free != null && free.getChanged())
            {
                file.write(free);
            }
        }

        public void flush()
                throws CoreException
        {
            lock.lock();

            try
            {
                // The root object is written directly because it can be changed after the cache
                // has let it go; the header and the free head follow the cached nodes.
                file.write(root);

                writeCache();

                writeHeader();

                writeFree();
            }
            finally
            {
                lock.unlock();
            }
        }

        public void clear()
                throws CoreException
        {
            lock.lock();

            try
            {
                // Cached blocks are dropped unwritten before the file is cleared; initHeader then
                // forgets the free list and makes a fresh root leaf with ID 0.
                cache.clear();

                file.clear();

                initHeader();
            }
            finally
            {
                lock.unlock();
            }
        }

        public void close()
                throws CoreException
        {
            lock.lock();

            try
            {
                // flush takes the same lock again, which the reentrant lock allows.
                flush();

                file.close();
            }
            finally
            {
                lock.unlock();
            }
        }

        public void remove()
                throws CoreException
        {
            lock.lock();

            try
            {
                file.remove();
            }
            finally
            {
                lock.unlock();
            }
        }

        public void cacheClear()
                throws CoreException
        {
            // Drops cached blocks without writing the changed ones, and takes no lock.
            cache.clear();
        }
    }
