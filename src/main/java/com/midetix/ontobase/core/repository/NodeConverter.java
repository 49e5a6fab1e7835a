package com.midetix.ontobase.core.repository;

import com.hp.hpl.jena.graph.Node;
import com.midetix.ontobase.core.common.CoreException;

/**
 * Node와 byte[] 사이를 변환하는 interface 이다.
 * 
 * @see Node
 **/

public interface NodeConverter {
	/**
	 * Each method takes or returns a node's byte form; the byte tid is passed in alongside the
	 * node.
	 */
	byte[] toNormalize(byte tid, Node n) throws CoreException;
	byte[] toByte(byte tid, Node n) throws CoreException;
	Node toNode(byte[] b, int off, int len) throws CoreException;
}
