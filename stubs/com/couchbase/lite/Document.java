// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.*;

public class Document {
	final String id;
	final Map<String, Object> data;

	Document(String id, Map<String, Object> data) {
		this.id = id;
		this.data = data;
	}

	public Map<String, Object> toMap() { return new HashMap<>(data); }
}
