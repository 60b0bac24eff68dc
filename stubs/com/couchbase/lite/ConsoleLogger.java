// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.util.EnumSet;

/**
 * This stub stores the domains and level but never logs, unlike Couchbase Lite's console logger.
 */
public class ConsoleLogger {
	private EnumSet<LogDomain> domains;
	private LogLevel level;

	public void setDomains(EnumSet<LogDomain> domains) { this.domains = domains; }

	public void setLevel(LogLevel level) { this.level = level; }
}
