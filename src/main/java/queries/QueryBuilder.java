/*
 * Builds Couchbase Lite queries from JavaScript request data. build turns a descriptor into a
 * select of each document's id and all its properties, filtered by the AND of its conditions,
 * sorted by its orderings and cut by its limit. byType and byChannels build id-only queries
 * through ids. condition maps one request condition to an expression, using COMPARISONS for the
 * six comparison operators, while property and values build the property and literal expressions
 * the others share. A bad condition throws QueryException while building, before anything runs.
 */
package queries;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.couchbase.lite.ArrayFunction;
import com.couchbase.lite.Collation;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Expression;
import com.couchbase.lite.FullTextFunction;
import com.couchbase.lite.Meta;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.SelectResult;

/**
 * Builds Couchbase Lite queries. With a locale, each property compared or ordered is collated in it.
 */
public class QueryBuilder {
	/**
	 * Map.of gives an immutable map; an operator that is not one of these six keys gets null here
	 * and falls through to "in", "match" or QueryException.
	 */
	private static final Map<String, BiFunction<Expression, Expression, Expression>> COMPARISONS = Map.of(
			"=", Expression::equalTo, "!=", Expression::notEqualTo, "<", Expression::lessThan,
			"<=", Expression::lessThanOrEqualTo, ">", Expression::greaterThan, ">=", Expression::greaterThanOrEqualTo);

	/**
	 * The descriptor's optional parts: "where", conditions { property, operator, value } that must
	 * all hold; "orderBy", [{ property, descending }]; "limit". Rows are { id, <databaseName>: {...} }.
	 */
	public static Query build(Database database, ReadableMap descriptor, String locale) throws QueryException {
		// Starting from true makes an empty or missing "where" match every document; two
		// conditions give true AND c1 AND c2.
		Expression condition = Expression.value(true);
		// array gives an empty array for a missing key or a null descriptor, so both loops then
		// run zero times.
		ReadableArray where = array(descriptor, "where");

		for(int i = 0; i < where.size(); i++) {
			condition = condition.and(condition(where.getMap(i), locale));
		}

		ReadableArray orderBy = array(descriptor, "orderBy");
		Ordering[] orderings = new Ordering[orderBy.size()];

		for(int i = 0; i < orderings.length; i++) {
			ReadableMap order = orderBy.getMap(i);
			Expression property = property(order.getString("property"), locale);
			// A missing "descending" means ascending.
			boolean descending = order.hasKey("descending") && order.getBoolean("descending");
			orderings[i] = descending ? Ordering.expression(property).descending() : Ordering.expression(property).ascending();
		}

		// Without a "limit" key the query has no limit.
		Expression limit = descriptor != null && descriptor.hasKey("limit") ? Expression.intValue(descriptor.getInt("limit")) : null;
		var query = com.couchbase.lite.QueryBuilder.select(SelectResult.expression(Meta.id), SelectResult.all())
				.from(DataSource.database(database))
				.where(condition);

		// Ordering is applied before the limit, so the limit keeps the first rows after sorting:
		// type "note" ordered by title with limit 1 gives only "Apple".
		if(orderings.length == 0) {
			return limit == null ? query : query.limit(limit);
		}

		var ordered = query.orderBy(orderings);
		return limit == null ? ordered : ordered.limit(limit);
	}

	/**
	 * The ids of the documents whose "type" is one of types.
	 */
	public static Query byType(Database database, ReadableArray types, String locale) {
		return ids(database, property("type", locale).in(values(types.toArrayList())));
	}

	/**
	 * The ids of the documents whose "channels" array holds any of channels.
	 */
	public static Query byChannels(Database database, ReadableArray channels, String locale) {
		Expression condition = null;

		for(Expression channel : values(channels.toArrayList())) {
			// Channel values are compared as literals inside the "channels" array, without the
			// locale collation that byType uses for "type".
			Expression contains = ArrayFunction.contains(Expression.property("channels"), channel);
			// The conditions are joined with OR: channels ["c1", "c2"] give contains(c1) OR
			// contains(c2).
			condition = condition == null ? contains : condition.or(contains);
		}

		return ids(database, condition);
	}

	private static Query ids(Database database, Expression condition) {
		return com.couchbase.lite.QueryBuilder.select(SelectResult.expression(Meta.id))
				.from(DataSource.database(database))
				.where(condition);
	}

	private static Expression condition(ReadableMap condition, String locale) throws QueryException {
		// A missing property or operator reads as null, and both are required.
		String property = condition.hasKey("property") ? condition.getString("property") : null;
		String operator = condition.hasKey("operator") ? condition.getString("operator") : null;

		if(property == null || operator == null) {
			throw new QueryException("A condition needs a property and an operator");
		}

		// The value is read from the plain HashMap copy, so it can be any JSON type, including a
		// list for "in"; a missing value is null.
		Object value = condition.toHashMap().get("value");
		Expression left = property(property, locale);
		BiFunction<Expression, Expression, Expression> compare = COMPARISONS.get(operator);

		if(compare != null) {
			return compare.apply(left, Expression.value(value));
		} else if(operator.equals("in") && value instanceof List) {
			return left.in(values((List<?>) value));
		} else if(operator.equals("match")) {
			// The property name is passed as the full-text index name, so "match" on "titles"
			// searches the index created under that name; a null value becomes the text "null".
			return FullTextFunction.match(property, String.valueOf(value));
		}

		throw new QueryException(String.format("Unknown operator %s or value %s", operator, value));
	}

	private static ReadableArray array(ReadableMap descriptor, String key) {
		return descriptor != null && descriptor.hasKey(key) ? descriptor.getArray(key) : new WritableNativeArray();
	}

	private static Expression property(String name, String locale) {
		Expression property = Expression.property(name);
		// Without a locale the property is used as is; with one, it is wrapped in a Unicode
		// collation for that locale tag, such as "de" or "sv".
		return locale == null ? property : property.collate(Collation.unicode().setLocale(locale));
	}

	private static Expression[] values(List<?> values) {
		Expression[] expressions = new Expression[values.size()];

		for(int i = 0; i < expressions.length; i++) {
			expressions[i] = Expression.value(values.get(i));
		}

		return expressions;
	}
}
