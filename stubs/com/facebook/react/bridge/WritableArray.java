// React Native stand-in.
package com.facebook.react.bridge;

public abstract class WritableArray extends ReadableArray {
	WritableArray(Object list) { super(list); }

	public void pushNull() { list.add(null); }

	public void pushBoolean(boolean value) { list.add(value); }

	public void pushDouble(double value) { list.add(value); }

	/**
	 * Stays Integer here; native arrays read numbers back as Double.
	 */
	public void pushInt(int value) { list.add(value); }

	public void pushString(String value) { list.add(value); }

	public void pushArray(ReadableArray array) { list.add(array == null ? null : array.toArrayList()); }

	public void pushMap(ReadableMap map) { list.add(map == null ? null : map.toHashMap()); }
}
