/*
 * Fixed-capacity binary min-heap of bulk entries, ordered by unsigned byte comparison of their
 * keys, so removeTop returns entries smallest key first.
 */
package com.midetix.ontobase.core.repository;

public class RepositoryTreeBulkSorter {
	private RepositoryTreeBulkEntry[] entry;
	private int capacity;
	private int size;
	
	public RepositoryTreeBulkSorter(int capacity) {
		this.capacity = capacity;
		this.entry = new RepositoryTreeBulkEntry[capacity];
		this.size = 0;
	}
	
	/**
	 * Array heap rooted at 0: the children of i are 2i+1 and 2i+2, so node 0 has children 1 and 2,
	 * and parent(2) is (3 >> 1) - 1 = 0.
	 */
	private int right(int i) {
		return (i + 1) << 1;
	}
	
	private int parent(int i) {
		return ((i + 1) >> 1) - 1;
	}
	
	private void exchange(int i, int j) {
		RepositoryTreeBulkEntry temp = entry[j];
		entry[j] = entry[i];
		entry[i] = temp;
	}
	
	/**
	 * Sifts entry i down, swapping it with its smaller child until neither child is smaller.
	 */
	private void downheap(int i) {
		int r = right(i);
		int l = r - 1;
		int smallest = i;
		
		if (l < size && compareTo(entry[l], entry[i]) < 0) {
			smallest = l;
		}

		if (r < size && compareTo(entry[r], entry[smallest]) < 0) {
			smallest = r;
		}

		if (smallest != i) {
			exchange(i, smallest);
			downheap(smallest);
		}
	}
	
	/**
	 * Compares bytes as unsigned values, so 0x80 sorts after 0x7F. When one key is a prefix of the
	 * other, the shorter key comes first. The number and value fields are ignored.
	 */
	public static int compareTo(RepositoryTreeBulkEntry one, RepositoryTreeBulkEntry two) {
		int oneLen = one.key.length;
		int twoLen = two.key.length;
		int length = (oneLen < twoLen) ? oneLen : twoLen;
		
		for (int i = 0 ; i < length ; i++) {
			int diff = (one.key[i] & 0xFF) - (two.key[i] & 0xFF);
			
			if (diff != 0) {
				return diff;
			}
		}
		
		if (oneLen == twoLen) {
			return 0;
		}
		
		return (oneLen > twoLen) ? 1 : -1;
	}
	
	public int getCount() {
		return size;
	}
	
	/**
	 * Returns null when empty; otherwise moves the last entry to the root and sifts it down.
	 */
	public RepositoryTreeBulkEntry removeTop() {
		if (size == 0) {
			return null;
		}
		
		RepositoryTreeBulkEntry top = entry[0];
		size--;
		entry[0] = entry[size];
		entry[size] = null;
		downheap(0);
		return top;
	}
	
	public RepositoryTreeBulkEntry getTop() {
		return entry[0];
	}
	
	/**
	 * Returns false when full. Sifts up by shifting larger parents down, then places the entry
	 * once its parent is not greater.
	 */
	public boolean insert(RepositoryTreeBulkEntry info) {
		if (size == capacity) {
			return false;
		}
		
		int i = size;
		size++;
		
		while (i > 0) {
			int p = parent(i);
			
			if (compareTo(entry[p], info) <= 0) {
				break;
			}
			
			entry[i] = entry[p];
			i = p;
		}
		
		entry[i] = info;
		
		return true;
	}
}
