// Couchbase Lite stand-in.
package com.couchbase.lite;

import android.content.Context;

public final class CouchbaseLite {
	/**
	 * Only sets the default directory, unlike Couchbase Lite's init, which also loads its native
	 * library.
	 */
	public static void init(Context context) {
		DatabaseConfiguration.defaultDirectory = context.getFilesDir().getAbsolutePath();
	}
}
