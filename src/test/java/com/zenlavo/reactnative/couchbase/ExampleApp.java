/*
 * Runs the module once the way an app would, through Host. It opens "notes" with a null key, saves
 * two notes, queries them ordered by title with a null last argument, and closes the database. It
 * prints what each promise got: a value or an error code.
 */
package com.zenlavo.reactnative.couchbase;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the module as a React Native app does and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		System.out.println("openDatabase: " + host.js("openDatabase", "notes", null));
		System.out.println("saveDocument: " + host.js("saveDocument", "notes", "n1", Map.of("title", "Milk", "type", "note")));
		System.out.println("saveDocument: " + host.js("saveDocument", "notes", "n2", Map.of("title", "Eggs", "type", "note")));
		System.out.println("query: " + host.js("query", "notes", Map.of("orderBy", List.of(Map.of("property", "title"))), null));
		System.out.println("closeDatabase: " + host.js("closeDatabase", "notes"));
	}
}
