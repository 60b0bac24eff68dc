// Couchbase Lite stand-in.
package com.couchbase.lite;

import java.text.Collator;
import java.util.Locale;

public class Collation {
	Collator collator = Collator.getInstance(Locale.ROOT);

	public static Collation unicode() {
		return new Collation();
	}

	public Collation setLocale(String locale) {
		collator = Collator.getInstance(Locale.forLanguageTag(locale));
		return this;
	}
}
