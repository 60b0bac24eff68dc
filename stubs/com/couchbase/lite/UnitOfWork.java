// Couchbase Lite stand-in.
package com.couchbase.lite;

public interface UnitOfWork {
	void run() throws CouchbaseLiteException;
}
