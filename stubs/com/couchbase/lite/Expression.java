// Couchbase Lite stand-in: evaluated in memory; values of different kinds never compare.
package com.couchbase.lite;

import java.text.Collator;
import java.util.Map;
import java.util.function.IntPredicate;

public class Expression {
	interface Eval { Object of(Database db, String id, Map<String, Object> doc); }

	final String name;
	final Eval eval;
	Collator collator;

	Expression(String name, Eval eval) {
		this.name = name;
		this.eval = eval;
	}

	/**
	 * Looks the name up as one top-level key, so a dotted key path such as "a.b" does not reach
	 * into nested dictionaries as it does in Couchbase Lite.
	 */
	public static Expression property(String property) { return new Expression(property, (db, id, doc) -> doc.get(property)); }

	public static Expression value(Object value) { return new Expression(null, (db, id, doc) -> value); }

	public static Expression intValue(int value) { return value(value); }

	public Expression collate(Collation collation) {
		Expression collated = new Expression(name, eval);
		collated.collator = collation.collator;
		return collated;
	}

	public Expression equalTo(Expression other) { return compare(other, c -> c == 0); }

	public Expression notEqualTo(Expression other) { return compare(other, c -> c != 0); }

	public Expression lessThan(Expression other) { return compare(other, c -> c < 0); }

	public Expression lessThanOrEqualTo(Expression other) { return compare(other, c -> c <= 0); }

	public Expression greaterThan(Expression other) { return compare(other, c -> c > 0); }

	public Expression greaterThanOrEqualTo(Expression other) { return compare(other, c -> c >= 0); }

	public Expression in(Expression... values) {
		return new Expression(null, (db, id, doc) -> {
			for (Expression value : values) {
				if (equalTo(value).test(db, id, doc)) return true;
			}
			return false;
		});
	}

	// Both sides are evaluated, so a side that fails fails the query whatever the other gives.
	public Expression and(Expression other) { return new Expression(null, (db, id, doc) -> test(db, id, doc) & other.test(db, id, doc)); }

	public Expression or(Expression other) { return new Expression(null, (db, id, doc) -> test(db, id, doc) | other.test(db, id, doc)); }

	boolean test(Database db, String id, Map<String, Object> doc) { return Boolean.TRUE.equals(eval.of(db, id, doc)); }

	private Expression compare(Expression other, IntPredicate holds) {
		Collator collator = this.collator != null ? this.collator : other.collator;
		return new Expression(null, (db, id, doc) -> {
			Integer c = compare(eval.of(db, id, doc), other.eval.of(db, id, doc), collator);
			return c != null && holds.test(c);
		});
	}

	/** Null when the two are not of one kind. */
	static Integer compare(Object a, Object b, Collator collator) {
		if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof String && b instanceof String) return collator != null ? collator.compare(a, b) : ((String) a).compareTo((String) b);
		if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
		return null;
	}
}
