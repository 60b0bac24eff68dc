// React Native stand-in.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap extends WritableMap {
	public WritableNativeMap() { super(new HashMap<>()); }

	WritableNativeMap(Object map) { super(map); }
}
