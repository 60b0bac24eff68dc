package indexes;

import com.facebook.react.bridge.ReadableArray;

import com.couchbase.lite.FullTextIndex;
import com.couchbase.lite.FullTextIndexItem;
import com.couchbase.lite.ValueIndex;
import com.couchbase.lite.ValueIndexItem;

/**
 * Builds Couchbase Lite indexes from property names. A null or empty array gives null.
 */
public class IndexBuilder {
	public static ValueIndex valueIndex(ReadableArray keys) {
		if(keys == null || keys.size() == 0) {
			return null;
		}

		ValueIndexItem[] items = new ValueIndexItem[keys.size()];

		for(int i = 0; i < items.length; i++) {
			items[i] = ValueIndexItem.property(keys.getString(i));
		}

		return com.couchbase.lite.IndexBuilder.valueIndex(items);
	}

	public static FullTextIndex fullTextIndex(ReadableArray properties) {
		if(properties == null || properties.size() == 0) {
			return null;
		}

		FullTextIndexItem[] items = new FullTextIndexItem[properties.size()];

		for(int i = 0; i < items.length; i++) {
			items[i] = FullTextIndexItem.property(properties.getString(i));
		}

		return com.couchbase.lite.IndexBuilder.fullTextIndex(items);
	}
}
