// Couchbase Lite stand-in.
package com.couchbase.lite;

public class SelectResult {
	final Expression expression;

	private SelectResult(Expression expression) { this.expression = expression; }

	public static SelectResult expression(Expression expression) { return new SelectResult(expression); }

	public static SelectResult all() { return new SelectResult(null); }
}
