// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.List;

public class FullTextIndex extends Index {
	FullTextIndex(List<String> properties) { super(properties); }
}
