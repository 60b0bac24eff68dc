package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.Promise;

/**
 * Rejections shared by the module's methods.
 */
class DatabaseErrors {
	static void rejectNotOpen(Promise promise, String databaseName) {
		promise.reject("database_not_open", String.format("Database %s is not open", databaseName));
	}
}
