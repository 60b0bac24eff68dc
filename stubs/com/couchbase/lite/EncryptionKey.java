// Couchbase Lite stand-in: a digest of the password, checked on open; nothing is encrypted.
package com.couchbase.lite;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class EncryptionKey {
	final String digest;

	public EncryptionKey(String password) {
		digest = UUID.nameUUIDFromBytes(password.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
