// Couchbase Lite stand-in.
package com.couchbase.lite;

public interface ReplicatorChangeListener {
	void changed(ReplicatorChange change);
}
