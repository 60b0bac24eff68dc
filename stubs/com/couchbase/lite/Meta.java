// Couchbase Lite stand-in.
package com.couchbase.lite;

public final class Meta {
	public static final Expression id = new Expression("id", (db, id, doc) -> id);
}
