// React Native stand-in.
package com.facebook.react.bridge;

public interface Promise {
	void resolve(Object value);

	void reject(String code, String message, Throwable error);

	default void reject(String code, String message) {
		reject(code, message, null);
	}

	default void reject(String code, Throwable error) {
		reject(code, error.getMessage(), error);
	}

	/**
	 * Rejects with the code "error", where React Native's promise uses "EUNSPECIFIED".
	 */
	default void reject(Throwable error) {
		reject("error", error.getMessage(), error);
	}
}
