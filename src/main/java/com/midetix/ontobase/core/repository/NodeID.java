package com.midetix.ontobase.core.repository;

/**
 * equals compares only sid, pid and oid, so two IDs differing only in tid are equal; hashCode is
 * not overridden to match.
 */
public class NodeID {
	public int tid = 0;
	public int sid = 0;
	public int pid = 0;
	public int oid = 0;

	public boolean equals(Object obj) {
		// The cast throws ClassCastException for a non-NodeID argument, and the field access
		// throws NullPointerException on null.
		NodeID n = (NodeID) obj;
		if (this.sid == n.sid && this.pid == n.pid && this.oid == n.oid) {
			return true;
		}
		return false;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NodeID [tid:").append(tid).append(", sid:").append(sid).
		append(", pid:").append(pid).append(", oid:").append(oid).append("]");
		return sb.toString();
	}
}
