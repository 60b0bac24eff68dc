// React Native stand-in.
package com.facebook.react.bridge;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public abstract class ReadableArray {
	final ArrayList<Object> list;

	ReadableArray(Object list) { this.list = (ArrayList<Object>) list; }

	public int size() { return list.size(); }

	public String getString(int index) { return (String) list.get(index); }

	public ReadableMap getMap(int index) { return list.get(index) == null ? null : new WritableNativeMap(list.get(index)); }

	public ArrayList<Object> toArrayList() { return new ArrayList<>(list); }
}
