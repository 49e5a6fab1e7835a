package com.midetix.ontobase.core.repository;

import com.midetix.ontobase.core.common.CoreException;

/**
 * Adds no behaviour of its own; every argument goes straight to NodeRepository.
 */
public class MVNodeRepository extends NodeRepository {
	/**
	 * MVNodeRepository 생성자.
	 * 
	 * @param create
	 * @param name
	 * @param divSize
	 * @param countPerSegment
	 * @param cacheSize
	 * @throws CoreException
	 */
	public MVNodeRepository(boolean create, String name, int divSize,
			int countPerSegment, int cacheSize) throws CoreException {
		super(create, name, divSize, countPerSegment, cacheSize);
	}
}
