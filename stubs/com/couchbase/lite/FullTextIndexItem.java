// Couchbase Lite stand-in.
package com.couchbase.lite;

public class FullTextIndexItem {
	final String property;

	private FullTextIndexItem(String property) { this.property = property; }

	public static FullTextIndexItem property(String property) { return new FullTextIndexItem(property); }
}
