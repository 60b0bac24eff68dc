// Couchbase Lite stand-in.
package com.couchbase.lite;

public class ReplicatorProgress {
	private final long completed, total;

	ReplicatorProgress(long completed, long total) {
		this.completed = completed;
		this.total = total;
	}

	public long getCompleted() { return completed; }

	public long getTotal() { return total; }
}
