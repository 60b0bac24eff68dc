// Couchbase Lite stand-in.
package com.couchbase.lite;

public class DatabaseConfiguration {
	static String defaultDirectory;
	private String directory = defaultDirectory;
	EncryptionKey encryptionKey;

	public String getDirectory() { return directory; }

	/**
	 * Void here; library setters return the configuration.
	 */
	public void setDirectory(String directory) { this.directory = directory; }

	public void setEncryptionKey(EncryptionKey encryptionKey) { this.encryptionKey = encryptionKey; }
}
