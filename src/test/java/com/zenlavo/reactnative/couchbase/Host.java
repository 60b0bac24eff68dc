package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.*;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;

/**
 * React Native's part: the module as the package creates it, in a context whose emitter records
 * events, and JavaScript's calls of its ReactMethods by name.
 */
class Host {
	final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	final RNCouchDatabase module;

	Host() {
		ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
		context.putJSModule(RCTDeviceEventEmitter.class, (name, data) -> events.add(new Object[] {name, plain(data)}));
		module = (RNCouchDatabase) new RNCouchDatabasePackage().createNativeModules(context).get(0);
	}

	/**
	 * Maps and lists go in as ReadableMap and ReadableArray. Gives what the Promise got: the value
	 * as plain maps and lists, or the error code.
	 */
	@SuppressWarnings("unchecked")
	Object js(String name, Object... args) throws Exception {
		Object[] answer = {null};
		Object[] all = new Object[args.length + 1];

		for (int i = 0; i < args.length; i++) {
			all[i] = args[i] instanceof Map ? DocumentConverter.documentToMap((Map<String, Object>) args[i])
					: args[i] instanceof List ? DocumentConverter.listToArray((List<?>) args[i]) : args[i];
		}

		all[args.length] = new Promise() {
			public void resolve(Object value) {
				answer[0] = plain(value);
			}

			public void reject(String code, String message, Throwable error) {
				answer[0] = code;
			}
		};

		for (Method method : RNCouchDatabase.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
				method.setAccessible(true);
				method.invoke(module, all);
			}
		}

		return answer[0];
	}

	static Object plain(Object value) {
		return value instanceof ReadableMap ? ((ReadableMap) value).toHashMap()
				: value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
	}
}
