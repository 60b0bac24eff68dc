// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.*;

public class ReplicatorConfiguration {
	private final Database database;
	private final URLEndpoint target;
	private ReplicatorType type = ReplicatorType.PUSH_AND_PULL;
	private boolean continuous;
	private List<String> channels;
	private Map<String, String> headers;

	public ReplicatorConfiguration(Database database, URLEndpoint target) {
		this.database = database;
		this.target = target;
	}

	public Database getDatabase() { return database; }

	public URLEndpoint getTarget() { return target; }

	public ReplicatorType getType() { return type; }

	public boolean isContinuous() { return continuous; }

	public List<String> getChannels() { return channels; }

	public Map<String, String> getHeaders() { return headers; }

	/**
	 * Type, channels and headers are only stored, and this stub's Replicator never reads them.
	 */
	public void setType(ReplicatorType type) { this.type = type; }

	public void setContinuous(boolean continuous) { this.continuous = continuous; }

	public void setChannels(List<String> channels) { this.channels = channels; }

	public void setHeaders(Map<String, String> headers) { this.headers = headers; }
}
