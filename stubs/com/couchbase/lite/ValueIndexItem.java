// Couchbase Lite stand-in.
package com.couchbase.lite;

public class ValueIndexItem {
	final String property;

	private ValueIndexItem(String property) { this.property = property; }

	public static ValueIndexItem property(String property) { return new ValueIndexItem(property); }
}
