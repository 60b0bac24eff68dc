// Couchbase Lite stand-in.
package com.couchbase.lite;

public class QueryChange {
	private final ResultSet results;

	QueryChange(ResultSet results) { this.results = results; }

	public ResultSet getResults() { return results; }
}
