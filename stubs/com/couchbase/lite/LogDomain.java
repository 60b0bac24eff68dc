// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.EnumSet;

public enum LogDomain {
	DATABASE, QUERY, REPLICATOR, NETWORK;

	public static final EnumSet<LogDomain> ALL_DOMAINS = EnumSet.allOf(LogDomain.class);
}
