/*
 * Converts Couchbase Lite values into React Native bridge maps and arrays, and request maps into
 * documents. documentToMap and listToArray call each other for each nested map or list, so nesting
 * of any depth is copied level by level. resultSetToArray runs documentToMap once per query row. A
 * value whose type no branch names gets no entry, and a Long or Double takes the putDouble branch,
 * so a Long 3 arrives in JavaScript as 3.0.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.List;
import java.util.Map;

import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;

/**
 * Converts between Couchbase Lite values and React Native maps and arrays. Integers go through
 * putInt, other numbers through putDouble.
 */
@SuppressWarnings("unchecked")
class DocumentConverter {
	/**
	 * The output keeps the input's keys; each value goes to the first branch whose type matches
	 * it.
	 */
	static WritableMap documentToMap(Map<String, Object> properties) {
		WritableMap map = new WritableNativeMap();

		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			// Null is tested first because instanceof is false for null, so a null value would
			// otherwise match no branch and be dropped.
			if(value == null) {
				map.putNull(key);
			} else if(value instanceof Map) {
				map.putMap(key, documentToMap((Map<String, Object>) value));
			} else if(value instanceof List) {
				map.putArray(key, listToArray((List<Object>) value));
			} else if(value instanceof String) {
				map.putString(key, (String) value);
			} else if(value instanceof Boolean) {
				map.putBoolean(key, (Boolean) value);
			} else if(value instanceof Integer) {
				map.putInt(key, (Integer) value);
			} else if(value instanceof Number) {
				map.putDouble(key, ((Number) value).doubleValue());
			}
		}

		return map;
	}

	/**
	 * Works like documentToMap, but for list elements, and keeps their order.
	 */
	static WritableArray listToArray(List<?> list) {
		WritableArray array = new WritableNativeArray();

		for (Object value : list) {
			if(value == null) {
				array.pushNull();
			} else if(value instanceof Map) {
				array.pushMap(documentToMap((Map<String, Object>) value));
			} else if(value instanceof List) {
				array.pushArray(listToArray((List<Object>) value));
			} else if(value instanceof String) {
				array.pushString((String) value);
			} else if(value instanceof Boolean) {
				array.pushBoolean((Boolean) value);
			} else if(value instanceof Integer) {
				array.pushInt((Integer) value);
			} else if(value instanceof Number) {
				array.pushDouble(((Number) value).doubleValue());
			}
		}

		return array;
	}

	/**
	 * The new document gets the id and the bridge map's plain HashMap copy as its content.
	 */
	static MutableDocument toMutableDocument(ReadableMap data, String id) {
		return new MutableDocument(id, data.toHashMap());
	}

	static WritableArray resultSetToArray(ResultSet resultSet) {
		WritableArray array = new WritableNativeArray();

		// Each Result becomes its column map; for queries from queries.QueryBuilder.build, that is
		// an "id" column and a column named after the database.
		for (Result result : resultSet) {
			array.pushMap(documentToMap(result.toMap()));
		}

		return array;
	}
}
