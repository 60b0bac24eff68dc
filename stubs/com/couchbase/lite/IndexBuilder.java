// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.*;

public final class IndexBuilder {
	public static ValueIndex valueIndex(ValueIndexItem... items) {
		List<String> properties = new ArrayList<>();
		for (ValueIndexItem item : items) properties.add(item.property);
		return new ValueIndex(properties);
	}

	public static FullTextIndex fullTextIndex(FullTextIndexItem... items) {
		List<String> properties = new ArrayList<>();
		for (FullTextIndexItem item : items) properties.add(item.property);
		return new FullTextIndex(properties);
	}
}
