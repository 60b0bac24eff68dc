// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.net.URI;

public class URLEndpoint {
	private final URI url;

	/**
	 * Accepts any URI, where Couchbase Lite rejects a scheme other than ws or wss with
	 * IllegalArgumentException.
	 */
	public URLEndpoint(URI url) { this.url = url; }

	public URI getURL() { return url; }

	public String toString() { return url.toString(); }
}
