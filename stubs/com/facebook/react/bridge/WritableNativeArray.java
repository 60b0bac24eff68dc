// React Native stand-in.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends WritableArray {
	public WritableNativeArray() { super(new ArrayList<>()); }

	WritableNativeArray(Object list) { super(list); }
}
