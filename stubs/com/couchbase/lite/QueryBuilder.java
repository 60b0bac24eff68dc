// Couchbase Lite stand-in.
package com.couchbase.lite;

public final class QueryBuilder {
	public static Query select(SelectResult... results) {
		return new Query(results);
	}
}
