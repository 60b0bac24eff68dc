// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.Map;

public class MutableDocument extends Document {
	public MutableDocument(String id, Map<String, Object> data) {
		super(id, data);
	}
}
