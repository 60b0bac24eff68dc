// Couchbase Lite stand-in.
package com.couchbase.lite;

public class ReplicatorChange {
	private final ReplicatorStatus status;

	ReplicatorChange(ReplicatorStatus status) { this.status = status; }

	public ReplicatorStatus getStatus() { return status; }
}
