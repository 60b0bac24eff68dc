// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.Map;

public class CouchbaseLiteException extends Exception {
	private final String domain;
	private final int code;

	public CouchbaseLiteException(String message, String domain, int code) {
		super(message);
		this.domain = domain;
		this.code = code;
	}

	public int getCode() { return code; }

	public String getDomain() { return domain; }

	public Map<String, Object> getInfo() { return null; }
}
