// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.List;

public class ValueIndex extends Index {
	ValueIndex(List<String> properties) { super(properties); }
}
