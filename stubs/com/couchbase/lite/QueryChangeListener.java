// Couchbase Lite stand-in.
package com.couchbase.lite;

public interface QueryChangeListener {
	void changed(QueryChange change);
}
