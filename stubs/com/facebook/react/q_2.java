// React Native stand-in: the host's logger.
package com.facebook.react;

import android.util.Log;

public class q_2 {
	public void log(String message) {
		Log.i("ReactNative", message);
	}
}
