/*
 * Turns a React Native array of property names into a Couchbase Lite value index or full-text
 * index, one index item per name in the array's order; names does the conversion both share. The
 * class shares its simple name with Couchbase Lite's IndexBuilder, so that class is written fully
 * qualified here.
 */
package indexes;

import com.facebook.react.bridge.ReadableArray;

import java.util.Arrays;

import com.couchbase.lite.FullTextIndex;
import com.couchbase.lite.FullTextIndexItem;
import com.couchbase.lite.ValueIndex;
import com.couchbase.lite.ValueIndexItem;

/**
 * Builds Couchbase Lite indexes from property names. A null or empty array gives null.
 */
public class IndexBuilder {
	public static ValueIndex valueIndex(ReadableArray keys) {
		String[] names = names(keys);
		return names == null ? null : com.couchbase.lite.IndexBuilder.valueIndex(
				Arrays.stream(names).map(ValueIndexItem::property).toArray(ValueIndexItem[]::new));
	}

	public static FullTextIndex fullTextIndex(ReadableArray properties) {
		String[] names = names(properties);
		return names == null ? null : com.couchbase.lite.IndexBuilder.fullTextIndex(
				Arrays.stream(names).map(FullTextIndexItem::property).toArray(FullTextIndexItem[]::new));
	}

	private static String[] names(ReadableArray array) {
		// Element order is kept; toArray(new String[0]) throws ArrayStoreException if an element
		// is not a String.
		return array == null || array.size() == 0 ? null : array.toArrayList().toArray(new String[0]);
	}
}
