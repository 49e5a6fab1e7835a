package com.midetix.ontobase.core.repository;

import java.util.Objects;

/**
 * equals and hashCode use only sid, pid and oid, so two IDs differing only in tid are equal.
 */
public class NodeID {
	public int tid = 0;
	public int sid = 0;
	public int pid = 0;
	public int oid = 0;

	public boolean equals(Object obj) {
		if (!(obj instanceof NodeID))
			return false;
		NodeID n = (NodeID) obj;
		if (this.sid == n.sid && this.pid == n.pid && this.oid == n.oid) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		return Objects.hash(sid, pid, oid);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NodeID [tid:").append(tid).append(", sid:").append(sid).
		append(", pid:").append(pid).append(", oid:").append(oid).append("]");
		return sb.toString();
	}
}
