/*
 * Holds a key, a value and a number; RepositoryTreeBulkSorter orders entries by key only.
 */
package com.midetix.ontobase.core.repository;

public class RepositoryTreeBulkEntry {
	public int number;
	public byte[] key;
	public byte[] value;
}
