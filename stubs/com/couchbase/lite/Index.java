// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.io.Serializable;
import java.util.List;

public abstract class Index implements Serializable {
	final List<String> properties;

	Index(List<String> properties) { this.properties = properties; }
}
