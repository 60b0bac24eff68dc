// Couchbase Lite stand-in: documents and indexes in memory, written to <name>.cblite2/db on each change.
package com.couchbase.lite;

import java.io.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class Database {
	public static final Log log = new Log();
	private final String name;
	private final File file;
	private final String keyDigest;
	Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
	Map<String, Index> indexes = new LinkedHashMap<>();
	private final Map<ListenerToken, DatabaseChangeListener> listeners = new ConcurrentHashMap<>();

	public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
		this.name = name;
		file = new File(new File(config.getDirectory(), name + ".cblite2"), "db");
		keyDigest = config.encryptionKey == null ? null : config.encryptionKey.digest;
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			write();
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			Object[] state = (Object[]) in.readObject();
			if (!Objects.equals(state[0], keyDigest)) throw new CouchbaseLiteException("The encryption key does not open " + name, "CouchbaseLite", 23);
			documents = (Map<String, Map<String, Object>>) state[1];
			indexes = (Map<String, Index>) state[2];
		} catch (IOException | ClassNotFoundException e) {
			throw new CouchbaseLiteException(e.getMessage(), "CouchbaseLite", 12);
		}
	}

	public static void delete(String name, File directory) throws CouchbaseLiteException {
		File folder = new File(directory, name + ".cblite2");
		File[] files = folder.listFiles();
		if (files == null) throw new CouchbaseLiteException("No database " + name, "CouchbaseLite", 7);
		for (File f : files) f.delete();
		folder.delete();
	}

	public String getName() { return name; }

	public long getCount() { return documents.size(); }

	public Document getDocument(String id) { return documents.containsKey(id) ? new Document(id, documents.get(id)) : null; }

	public void save(MutableDocument document) throws CouchbaseLiteException {
		documents.put(document.id, document.data);
		changed(document.id);
	}

	/**
	 * Purges here, so no tombstone is left, unlike Couchbase Lite, where a deleted document stays
	 * as a tombstone that replication can push.
	 */
	public void delete(Document document) throws CouchbaseLiteException { purge(document); }

	public void purge(Document document) throws CouchbaseLiteException {
		documents.remove(document.id);
		changed(document.id);
	}

	/**
	 * Runs the work without a transaction here, so an exception keeps earlier changes, unlike
	 * Couchbase Lite, which runs a batch as one transaction.
	 */
	public void inBatch(UnitOfWork work) throws CouchbaseLiteException { work.run(); }

	public void createIndex(String name, Index index) throws CouchbaseLiteException {
		indexes.put(name, index);
		write();
	}

	public ListenerToken addChangeListener(DatabaseChangeListener listener) {
		ListenerToken token = new ListenerToken();
		listeners.put(token, listener);
		return token;
	}

	public void removeChangeListener(ListenerToken token) { listeners.remove(token); }

	public void close() throws CouchbaseLiteException { listeners.clear(); }

	private void changed(String id) throws CouchbaseLiteException {
		write();
		for (DatabaseChangeListener listener : listeners.values()) listener.changed(new DatabaseChange(this, List.of(id)));
	}

	private void write() throws CouchbaseLiteException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new Object[] {keyDigest, documents, indexes});
		} catch (IOException e) {
			throw new CouchbaseLiteException(e.getMessage(), "CouchbaseLite", 12);
		}
	}
}
