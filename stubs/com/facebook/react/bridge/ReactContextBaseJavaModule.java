// React Native stand-in.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
	/**
	 * The context is ignored, where React Native keeps it for getReactApplicationContext.
	 */
	public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
	}
}
