package com.midetix.ontobase.core.common;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Write-back LRU cache of blocks, bounded by the sum of their sizes in bytes. Adding returns the
 * one least-recent block that had to leave, so the caller can write it back when it changed.
 */
public class BlockCache {
	/**
	 * The true flag keeps access order, so get() and put() move an entry to the end and the first
	 * entry is the least recent.
	 */
	private final LinkedHashMap<Integer, Block> blocks = new LinkedHashMap<Integer, Block>(16, 0.75f, true);
	private final long capacity;
	private long used;

	public BlockCache(int capacity) {
		this.capacity = capacity;
	}

	public Block get(int id) {
		return blocks.get(id);
	}

	/**
	 * Replacing an id first gives back the old block's size. Only one block leaves per call, so
	 * used can stay above capacity after a large block is added.
	 */
	public Block put(int id, Block block) {
		Block old = blocks.put(id, block);
		if (old != null)
			used -= old.size();
		used += block.size();
		if (used <= capacity)
			return null;

		// The eldest entry is the least recent; the block just added is never the one to go.
		Iterator<Block> it = blocks.values().iterator();
		Block eldest = it.next();
		if (eldest == block)
			return null;
		it.remove();
		used -= eldest.size();
		return eldest;
	}

	public Block add(int id, Block block) {
		return put(id, block);
	}

	public void remove(int id) {
		Block block = blocks.remove(id);
		if (block != null)
			used -= block.size();
	}

	public void clear() {
		blocks.clear();
		used = 0;
	}

	/**
	 * Yields blocks least recent first; walking them does not change that order.
	 */
	public BlockIterator getIterator() {
		return new BlockIterator(blocks.values().iterator());
	}

	public static class BlockIterator {
		private final Iterator<Block> it;

		private BlockIterator(Iterator<Block> it) {
			this.it = it;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public Block next() {
			return it.next();
		}
	}
}
