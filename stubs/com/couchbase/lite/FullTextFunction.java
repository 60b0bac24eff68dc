// Couchbase Lite stand-in: match holds when the index's properties hold every word of the text.
package com.couchbase.lite;

import java.util.*;

public final class FullTextFunction {
	public static Expression match(String indexName, String text) {
		return new Expression(null, (db, id, doc) -> {
			Index index = db.indexes.get(indexName);
			if (!(index instanceof FullTextIndex)) throw new IllegalStateException("No full-text index " + indexName);
			StringBuilder indexed = new StringBuilder();
			for (String property : index.properties) indexed.append(' ').append(doc.get(property));
			return words(indexed.toString()).containsAll(words(text));
		});
	}

	private static Set<String> words(String text) {
		return new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
	}
}
