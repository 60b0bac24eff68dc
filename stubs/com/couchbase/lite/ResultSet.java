// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.*;

public class ResultSet implements Iterable<Result> {
	private final List<Result> results;

	ResultSet(List<Result> results) { this.results = results; }

	/**
	 * Each iterator restarts here; library rows iterate once.
	 */
	public Iterator<Result> iterator() { return results.iterator(); }
}
