// React Native stand-in.
package com.facebook.react.bridge;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public abstract class ReadableMap {
	final HashMap<String, Object> map;

	ReadableMap(Object map) { this.map = (HashMap<String, Object>) map; }

	public boolean hasKey(String key) { return map.containsKey(key); }

	/**
	 * A key that is absent throws NullPointerException on unboxing here, where React Native throws
	 * NoSuchKeyException, and getInt does the same.
	 */
	public boolean getBoolean(String key) { return (Boolean) map.get(key); }

	public int getInt(String key) { return ((Number) map.get(key)).intValue(); }

	public String getString(String key) { return (String) map.get(key); }

	public ReadableArray getArray(String key) { return map.get(key) == null ? null : new WritableNativeArray(map.get(key)); }

	public ReadableMap getMap(String key) { return map.get(key) == null ? null : new WritableNativeMap(map.get(key)); }

	public HashMap<String, Object> toHashMap() { return new HashMap<>(map); }
}
