/*
 * Yields byte-array records one at a time through hasNext and next.
 */
package com.midetix.ontobase.core.repository;

import com.midetix.ontobase.core.common.CoreException;

public interface RepositoryIterator {
	boolean hasNext() throws CoreException;

	public byte[] next() throws CoreException;
}
