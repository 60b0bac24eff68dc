/*
 * Tests the module's bridge methods through Host, one Host per test instance, with "notes" opened
 * before each test. Helpers build request maps, save documents, reduce query rows to their ids,
 * and read events by name from the queue that the Host's emitter fills. The tests check resolved
 * values and rejection codes for databases, documents, queries, indexes, purges, listeners, live
 * queries, locales and replication. The replication tests use loopback sockets as targets.
 */
package com.zenlavo.reactnative.couchbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class RNCouchDatabaseTest {
	Host host = new Host();

	@Before
	public void open() throws Exception {
		assertEquals("notes", host.js("openDatabase", "notes", null));
	}

	Object js(String name, Object... args) throws Exception {
		return host.js(name, args);
	}

	/**
	 * Builds a HashMap from alternating keys and values; an odd count throws
	 * ArrayIndexOutOfBoundsException. No arguments give the empty descriptor that ids() uses to
	 * list all documents.
	 */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	void save(String id, Object... keysAndValues) throws Exception {
		assertEquals("notes", js("saveDocument", "notes", id, map(keysAndValues)));
	}

	/** The ids of the rows, or the error code. */
	Object ids(Object... descriptor) throws Exception {
		// A null last argument runs the query once, without a live subscription.
		Object rows = js("query", "notes", map(descriptor), null);
		// A String answer is a rejection code and is returned as is.
		if (rows instanceof String) return rows;
		List<Object> ids = new ArrayList<>();
		for (Object row : (List<?>) rows) ids.add(((Map<?, ?>) row).get("id"));
		return ids;
	}

	Object where(String property, String operator, Object value) throws Exception {
		return ids("where", List.of(Map.of("property", property, "operator", operator, "value", value)));
	}

	/** The next event of that name; null after two quiet seconds. */
	Map<?, ?> next(String name) throws InterruptedException {
		// Events of other names are discarded while searching, so a later next call for one of
		// them will not see it.
		for (Object[] e; (e = host.events.poll(2, TimeUnit.SECONDS)) != null; ) {
			if (e[0].equals(name)) return (Map<?, ?>) e[1];
		}
		return null;
	}

	Object level(Map<?, ?> event) {
		return ((Map<?, ?>) event.get("status")).get("activityLevel");
	}

	@Test
	public void opensListsMeasuresAndCloses() throws Exception {
		assertEquals(true, js("isDatabaseOpen", "notes"));
		assertEquals(false, js("isDatabaseOpen", "other"));
		// Opening a database that is already open resolves with its name again.
		assertEquals("notes", js("openDatabase", "notes", null));
		save("n1", "title", "Milk");
		assertEquals(Map.of("databases", List.of("notes")), js("getDatabases"));
		// The expected size is the length of the stub database's file, cast to int to match the
		// Integer in the answer.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "couchbase/notes.cblite2/db");
		assertEquals(Map.of("documentCount", 1, "databaseSizeInBytes", (int) file.length()), js("getDatabaseInformation", "notes"));
		// Closing twice resolves both times. After reopening, n1 is still there because the
		// database was written to its file.
		assertEquals("notes", js("closeDatabase", "notes"));
		assertEquals("notes", js("closeDatabase", "notes"));
		js("openDatabase", "notes", null);
		assertEquals(Map.of("title", "Milk"), js("getDocument", "notes", "n1"));
	}

	@Test
	public void reopensOnlyWithItsKey() throws Exception {
		js("openDatabase", "safe", "k1");
		js("closeDatabase", "safe");
		// Reopening with another key rejects with database_error; the original key opens it again.
		assertEquals("database_error", js("openDatabase", "safe", "k2"));
		assertEquals("safe", js("openDatabase", "safe", "k1"));
	}

	@Test
	public void deletesDatabases() throws Exception {
		js("closeDatabase", "notes");
		assertEquals("notes", js("deleteDatabase", "notes"));
		assertEquals(Map.of("databases", List.of()), js("getDatabases"));
		// A name that never existed still resolves with that name.
		assertEquals("never", js("deleteDatabase", "never"));
	}

	@Test
	public void savesGetsDeletesAndPurgesDocuments() throws Exception {
		// A nested list, a nested map and an int come back unchanged.
		save("n1", "title", "Milk", "tags", List.of("shop"), "meta", Map.of("done", false), "count", 2);
		assertEquals(Map.of("title", "Milk", "tags", List.of("shop"), "meta", Map.of("done", false), "count", 2),
				js("getDocument", "notes", "n1"));
		save("n2");
		// Deleting or purging a missing id rejects with document_not_found.
		assertEquals("document_not_found", js("deleteDocument", "notes", "none"));
		assertEquals("document_not_found", js("purgeDocument", "notes", "none"));
		js("deleteDocument", "notes", "n1");
		// A deleted document reads back as null.
		assertNull(js("getDocument", "notes", "n1"));
		js("purgeDocument", "notes", "n2");
		// ids() with an empty descriptor lists every document, so an empty list means nothing is
		// left.
		assertEquals(List.of(), ids());
	}

	@Test
	public void emitsDocumentChangesWhileListening() throws Exception {
		js("addOnChangeListener", "notes");
		save("n2");
		// The event carries the database name and the changed ids, here just n2.
		assertEquals(Map.of("databaseName", "notes", "changedIds", List.of("n2")), next("DocumentChanged"));
		js("removeOnChangeListener", "notes");
		save("n3");
		// poll without a timeout works because the stub database calls its listeners inside save.
		assertNull(host.events.poll());
	}

	@Test
	public void rejectsDatabasesThatAreNotOpen() throws Exception {
		// Each call names "x", which is never opened, so each rejects with database_not_open; the
		// nulls fill the optional arguments.
		Object[][] calls = {{"saveDocument", "x", "a", Map.of()}, {"getDocument", "x", "a"}, {"deleteDocument", "x", "a"},
				{"purgeDocument", "x", "a"}, {"addOnChangeListener", "x"}, {"removeOnChangeListener", "x"},
				{"createIndex", "x", "i", null}, {"createFullTextIndex", "x", "i", null}, {"query", "x", null, null},
				{"purgeDocumentsByType", "x", null}, {"purgeDocumentsByChannel", "x", null}, {"setDatabaseLocale", "x", "de"},
				{"getDatabaseInformation", "x"}, {"startReplication", "x", "ws://h", "PUSH", null, true}};
		// The first element is the method name and the rest are its arguments.
		for (Object[] call : calls) assertEquals("database_not_open", js((String) call[0], Arrays.copyOfRange(call, 1, call.length)));
	}

	void fill() throws Exception {
		// The n values 3, 1, 2 and the titles Cherry, Apple, Banana let the ordering tests tell
		// order by number from order by title.
		save("a", "title", "Cherry", "type", "note", "channels", List.of("c1"), "n", 3);
		save("b", "title", "Apple", "type", "note", "channels", List.of("c2"), "n", 1);
		save("c", "title", "Banana", "type", "draft", "channels", List.of("c1", "c2"), "n", 2);
	}

	@Test
	public void queriesByDescriptor() throws Exception {
		fill();
		// The notes a (Cherry) and b (Apple), ordered by title with limit 1, leave only b, with
		// its id and its properties under the database name.
		assertEquals(List.of(Map.of("id", "b", "notes", Map.of("title", "Apple", "type", "note", "channels", List.of("c2"), "n", 1))),
				js("query", "notes", Map.of("where", List.of(Map.of("property", "type", "operator", "=", "value", "note")),
						"orderBy", List.of(Map.of("property", "title")), "limit", 1), null));
		// Without orderBy, rows come in insertion order: n <= 2 matches b (1) and c (2).
		assertEquals(List.of("b", "c"), where("n", "<=", 2));
		assertEquals(List.of("a", "c"), where("title", "in", List.of("Cherry", "Banana")));
		// n descending is 3, 2, 1, which is a, c, b.
		assertEquals(List.of("a", "c", "b"), ids("orderBy", List.of(Map.of("property", "n", "descending", true))));
		// An unknown operator and a condition without a property both reject with
		// query_builder_error.
		assertEquals("query_builder_error", where("n", "~", 1));
		assertEquals("query_builder_error", ids("where", List.of(Map.of("operator", "=", "value", 1))));
	}

	@Test
	public void liveQueryEmitsUntilUnsubscribed() throws Exception {
		// With token t1, the query resolves its current rows (none yet) and then emits
		// LiveQueryChanged on later changes.
		assertEquals(List.of(), js("query", "notes", Map.of("where", List.of(Map.of("property", "type", "operator", "=", "value", "note"))), "t1"));
		save("a", "type", "note");
		assertEquals(Map.of("databaseName", "notes", "subscriptionToken", "t1", "resultSet",
				List.of(Map.of("id", "a", "notes", Map.of("type", "note")))), next("LiveQueryChanged"));
		// After unsubscribing, saving a matching note emits nothing.
		assertEquals("t1", js("unsubscribeQuery", "notes", "t1"));
		save("b", "type", "note");
		assertNull(host.events.poll());
	}

	@Test
	public void ordersStringsInTheDatabaseLocale() throws Exception {
		save("1", "title", "Banana");
		save("2", "title", "apple");
		save("3", "title", "Äpfel");
		List<?> byTitle = List.of(Map.of("property", "title"));
		// Without a locale, the order follows code points: "B" < "a" < "Ä".
		assertEquals(List.of("1", "2", "3"), ids("orderBy", byTitle));
		js("setDatabaseLocale", "notes", "de");
		// German collation sorts Ä as A, and "apfel" comes before "apple" since f < p, then
		// Banana.
		assertEquals(List.of("3", "2", "1"), ids("orderBy", byTitle));
		js("setDatabaseLocale", "notes", "sv");
		// Swedish sorts Ä after Z, so the order is apple, Banana, Äpfel.
		assertEquals(List.of("2", "1", "3"), ids("orderBy", byTitle));
	}

	@Test
	public void createsIndexesAndMatchesFullText() throws Exception {
		save("a", "title", "Fresh milk");
		save("b", "title", "Eggs");
		// Before the index exists, match fails with query_error when the query runs, not while it
		// is built.
		assertEquals("query_error", where("titles", "match", "milk"));
		assertEquals("notes", js("createFullTextIndex", "notes", "titles", List.of("title")));
		assertEquals("notes", js("createIndex", "notes", "types", List.of("type")));
		// The full-text match on title finds "Fresh milk" whatever the case of the search word.
		assertEquals(List.of("a"), where("titles", "match", "MILK"));
		// An empty or null property list makes IndexBuilder return null, which rejects with
		// empty_index_properties.
		assertEquals("empty_index_properties", js("createIndex", "notes", "i", List.of()));
		assertEquals("empty_index_properties", js("createFullTextIndex", "notes", "i", null));
	}

	@Test
	public void purgesByTypeAndByChannel() throws Exception {
		fill();
		// An empty type list purges nothing.
		js("purgeDocumentsByType", "notes", List.of());
		// Purging type draft removes c.
		assertEquals("notes", js("purgeDocumentsByType", "notes", List.of("draft")));
		assertEquals(List.of("a", "b"), ids());
		// Channel c1 is held by a and c; c is already gone, so only b remains.
		assertEquals("notes", js("purgeDocumentsByChannel", "notes", List.of("c1")));
		assertEquals(List.of("b"), ids());
	}

	@Test
	public void replicatesUntilStoppedOrClosed() throws Exception {
		save("a");
		// A loopback server on a free port gives a listening target; the test never accepts from
		// it.
		try (ServerSocket server = new ServerSocket(0, 9, InetAddress.getLoopbackAddress())) {
			String target = "ws://127.0.0.1:" + server.getLocalPort() + "/notes";
			Map<String, Object> headers = Map.of("Authorization", "Bearer t");
			Object id = js("startReplication", "notes", target, "PUSH_AND_PULL", Map.of("channels", List.of("c1"), "headers", headers), true);
			List<Object> levels = new ArrayList<>();
			Map<?, ?> event;
			// Collects activity levels up to and including the first IDLE.
			do levels.add(level(event = next("ReplicationChanged"))); while (!"IDLE".equals(levels.get(levels.size() - 1)));
			assertEquals(List.of("BUSY", "BUSY", "IDLE"), levels);
			// The replication info repeats the target, type, continuous flag, channels and headers
			// next to the status.
			assertEquals(Map.of("databaseName", "notes", "replicatorId", id, "target", target, "type", "PUSH_AND_PULL",
					"isContinuous", true, "channels", List.of("c1"), "headers", headers,
					"status", Map.of("activityLevel", "IDLE", "progressCompleted", 1.0, "progressTotal", 1.0)), event);
			// getReplicationInformation gives the same map as the last event.
			assertEquals(event, js("getReplicationInformation", id));
			assertEquals(id, js("stopReplication", id));
			// Stopping emits exactly one STOPPED change and no retry, because stop marks the
			// wrapper Stopped first.
			assertEquals("STOPPED", level(next("ReplicationChanged")));
			assertNull(next("ReplicationChanged"));
			// The stopped replicator is forgotten, and stopping an unknown id still resolves with
			// that id.
			assertEquals("replicator_not_found", js("getReplicationInformation", id));
			assertEquals("none", js("stopReplication", "none"));

			js("startReplication", "notes", target, "PUSH", null, true);
			while (!"IDLE".equals(level(next("ReplicationChanged")))) { }
			// Closing the database also stops its running replicator.
			js("closeDatabase", "notes");
			assertEquals("STOPPED", level(next("ReplicationChanged")));
		}
	}

	@Test
	public void retriesAFailedReplicationThreeTimes() throws Exception {
		int port;
		// The port is freed right away, so nothing listens there and each connection attempt
		// fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		js("startReplication", "notes", "ws://127.0.0.1:" + port, "PUSH", null, false);
		// There are four ReplicationError events: the first run plus the three retries of
		// MAX_RETRIES, each with a Network error.
		for (int i = 0; i < 4; i++) {
			Map<?, ?> status = (Map<?, ?>) next("ReplicationError").get("status");
			assertEquals("STOPPED", status.get("activityLevel"));
			assertEquals("Network", ((Map<?, ?>) status.get("exception")).get("domain"));
		}
		// After the fourth error the replicator is Failed, and no further error comes.
		assertNull(next("ReplicationError"));
		// "not a url" is not a valid URI and "SIDEWAYS" is not a ReplicatorType, so both reject
		// with replication_error.
		assertEquals("replication_error", js("startReplication", "notes", "not a url", "PUSH", null, true));
		assertEquals("replication_error", js("startReplication", "notes", "ws://h", "SIDEWAYS", null, true));
	}
}
