// React Native stand-in.
package com.facebook.react.bridge;

public abstract class WritableMap extends ReadableMap {
	WritableMap(Object map) { super(map); }

	public void putNull(String key) { map.put(key, null); }

	public void putBoolean(String key, boolean value) { map.put(key, value); }

	public void putDouble(String key, double value) { map.put(key, value); }

	/**
	 * Stays Integer here; native maps give numbers back from toHashMap as Double.
	 */
	public void putInt(String key, int value) { map.put(key, value); }

	public void putString(String key, String value) { map.put(key, value); }

	public void putArray(String key, ReadableArray value) { map.put(key, value == null ? null : value.toArrayList()); }

	public void putMap(String key, ReadableMap value) { map.put(key, value == null ? null : value.toHashMap()); }
}
