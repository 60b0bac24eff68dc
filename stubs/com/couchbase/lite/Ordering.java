// Couchbase Lite stand-in.
package com.couchbase.lite;

public class Ordering {
	final Expression expression;
	boolean descending;

	private Ordering(Expression expression) { this.expression = expression; }

	public static Ordering expression(Expression expression) { return new Ordering(expression); }

	public Ordering ascending() { return this; }

	public Ordering descending() {
		descending = true;
		return this;
	}
}
