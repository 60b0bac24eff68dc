// React Native stand-in.
package com.facebook.react.bridge;

import android.content.*;

import java.util.*;

public class ReactApplicationContext extends ContextWrapper {
	private final Map<Class<?>, JavaScriptModule> jsModules = new HashMap<>();

	public ReactApplicationContext(Context base) {
		super(base);
	}

	public <T extends JavaScriptModule> void putJSModule(Class<T> type, T module) {
		jsModules.put(type, module);
	}

	/**
	 * Returns only a module registered through putJSModule, and null for any other. React Native
	 * hands back a proxy for any JavaScript module interface.
	 */
	public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
		return type.cast(jsModules.get(type));
	}
}
