/*
 * Registers the module with React Native. createNativeModules gives a list of exactly one
 * RNCouchDatabase, built with the context and a new q_2, and createViewManagers gives an empty
 * list.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.q_2;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The module's start: React Native asks this package for its modules.
 */
public class RNCouchDatabasePackage implements ReactPackage {
	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Collections.singletonList(new RNCouchDatabase(reactContext, new q_2()));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}
}
