// Couchbase Lite stand-in.
package com.couchbase.lite;

public final class Log {
	private final ConsoleLogger console = new ConsoleLogger();

	public ConsoleLogger getConsole() { return console; }
}
