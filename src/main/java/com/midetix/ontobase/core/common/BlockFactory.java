package com.midetix.ontobase.core.common;

/**
 * Rebuilds blocks of one fixed size from the bytes read back from a file.
 */
public interface BlockFactory {
	/**
	 * Length in bytes of every block this factory builds.
	 */
	int getSize();

	/**
	 * Builds the block for id from the bytes read back at its position.
	 */
	Block create(int id, byte[] data) throws CoreException;
}
