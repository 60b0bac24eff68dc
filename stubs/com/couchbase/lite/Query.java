// Couchbase Lite stand-in: select, from, where, orderBy and limit in one class, run in memory.
package com.couchbase.lite;

import java.util.*;

public class Query {
	private final SelectResult[] select;
	private Database database;
	private Expression where = Expression.value(true);
	private Ordering[] orderings = {};
	private Expression limit;

	Query(SelectResult[] select) { this.select = select; }

	public Query from(DataSource source) {
		database = source.database;
		return this;
	}

	public Query where(Expression where) {
		this.where = where;
		return this;
	}

	public Query orderBy(Ordering... orderings) {
		this.orderings = orderings;
		return this;
	}

	public Query limit(Expression limit) {
		this.limit = limit;
		return this;
	}

	public ResultSet execute() throws CouchbaseLiteException {
		List<Result> results = new ArrayList<>();
		try {
			database.documents.entrySet().stream()
					.filter(d -> where.test(database, d.getKey(), d.getValue()))
					.sorted(this::compare)
					.limit(limit == null ? Long.MAX_VALUE : ((Number) limit.eval.of(null, null, null)).longValue())
					.forEach(d -> {
						Map<String, Object> row = new LinkedHashMap<>();
						for (SelectResult s : select) {
							Expression e = s.expression;
							row.put(e == null ? database.getName() : e.name,
									e == null ? new LinkedHashMap<>(d.getValue()) : e.eval.of(database, d.getKey(), d.getValue()));
						}
						results.add(new Result(row));
					});
		} catch (IllegalStateException e) {
			throw new CouchbaseLiteException(e.getMessage(), "CouchbaseLite", 1);
		}
		return new ResultSet(results);
	}

	/**
	 * Reruns the query only when the database changes, and logs a failure. Couchbase Lite also
	 * delivers a first result as soon as the listener is added, and passes failures through
	 * QueryChange.getError.
	 */
	public ListenerToken addChangeListener(QueryChangeListener listener) {
		return database.addChangeListener(change -> {
			try {
				listener.changed(new QueryChange(execute()));
			} catch (CouchbaseLiteException e) {
				android.util.Log.w("Query", "Live query failed", e);
			}
		});
	}

	public void removeChangeListener(ListenerToken token) { database.removeChangeListener(token); }

	// Values of different kinds order as missing or null, booleans, numbers, strings, the rest.
	private int compare(Map.Entry<String, Map<String, Object>> a, Map.Entry<String, Map<String, Object>> b) {
		for (Ordering o : orderings) {
			Object x = o.expression.eval.of(database, a.getKey(), a.getValue());
			Object y = o.expression.eval.of(database, b.getKey(), b.getValue());
			Integer c = Expression.compare(x, y, o.expression.collator);
			if (c == null) c = Integer.compare(kind(x), kind(y));
			if (c != 0) return o.descending ? -c : c;
		}
		return 0;
	}

	private static int kind(Object value) {
		return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
	}
}
