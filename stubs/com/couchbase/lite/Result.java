// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.*;

public class Result {
	private final Map<String, Object> row;

	Result(Map<String, Object> row) { this.row = row; }

	/**
	 * A value that is not a string throws ClassCastException here, where Couchbase Lite gives
	 * null.
	 */
	public String getString(int index) { return (String) new ArrayList<>(row.values()).get(index); }

	public Map<String, Object> toMap() { return new LinkedHashMap<>(row); }
}
