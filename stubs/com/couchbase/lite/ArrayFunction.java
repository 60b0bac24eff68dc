// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.List;

public final class ArrayFunction {
	public static Expression contains(Expression array, Expression value) {
		return new Expression(null, (db, id, doc) -> {
			Object list = array.eval.of(db, id, doc);
			return list instanceof List && ((List<?>) list).contains(value.eval.of(db, id, doc));
		});
	}
}
