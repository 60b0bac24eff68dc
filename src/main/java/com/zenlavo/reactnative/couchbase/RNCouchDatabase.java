/*
 * Exposes Couchbase Lite databases to React Native as promise-based methods: opening, closing,
 * listing and deleting databases, document reads, saves, deletes and purges, index creation,
 * queries with optional live subscriptions, and replication. Opened databases are cached by name
 * in openDatabases, and most methods look their database up there first and reject through
 * DatabaseErrors when it is absent, so openDatabase must succeed before those calls. A
 * per-database locale set by setDatabaseLocale is handed to QueryBuilder for queries and purges.
 * Replication and database change listeners go through a ReplicationManager, which also emits the
 * live query events; closing a database drops its cached handle, its replicators and its query
 * subscriptions.
 */
package com.zenlavo.reactnative.couchbase;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.q_2;

import files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.couchbase.lite.CouchbaseLite;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Document;
import com.couchbase.lite.EncryptionKey;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.LogLevel;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryChange;
import com.couchbase.lite.QueryChangeListener;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.FullTextIndex;
import com.couchbase.lite.LogDomain;
import com.couchbase.lite.ValueIndex;
import indexes.IndexBuilder;
import queries.QueryBuilder;
import queries.QueryException;

/**
 * All CRUD methods pass the database name and require a permanently open database.
 */

public class RNCouchDatabase extends ReactContextBaseJavaModule {
    private static final String TAG = RNCouchDatabase.class.getSimpleName();
    private static final String RN_MODULE_NAME = "RNCouchDatabase";
    /**
     * Suffix that marks a database folder on disk; getDatabases strips it to list names and
     * getDatabaseDirectory(String) adds it back.
     */
    private static final String COUCHBASE_EXTENSION = ".cblite2";
    private static final String COUCHBASE_DIR = "/couchbase";
    private static final String COUCHBASE_DB_NAME_FORMAT = "%s" + COUCHBASE_EXTENSION;
    private final ReactApplicationContext reactContext;
    /**
     * Name-to-handle cache filled by openDatabase and cleared per name by closeDatabase; the
     * presence of a key is what isDatabaseOpen reports.
     */
    private final Map<String, Database> openDatabases = new ConcurrentHashMap<>();
    /**
     * Optional locale per database name, stored by setDatabaseLocale and read by query and the
     * purge methods; a missing entry gives QueryBuilder a null locale.
     */
    private final Map<String, String> openDatabaseLocales = new ConcurrentHashMap<>();
    private ReplicationManager replicationManager;
    /**
     * Live query subscriptions keyed by database name, a hyphen and the subscription token; each
     * entry keeps the query and token needed to detach its listener later.
     */
    private Map<String, ListenerSubscription> listenerTokens = new HashMap<>();
    /**
     * Rejection code used when IndexBuilder returns no index for the given properties.
     */
    public static final String ERROR_EMPTY_INDEX_PROPERTIES = "empty_index_properties";

    /**
     * Couchbase Lite is initialised here, before any Database is created. The console log is
     * limited to WARNING and above for the domains in LogDomain.ALL_DOMAINS.
     */
    public RNCouchDatabase(ReactApplicationContext reactContext, q_2 logger) {
        super(reactContext);
        this.reactContext = reactContext;
        this.replicationManager = new ReplicationManager(reactContext, logger);

        // Initialize CouchbaseLite
        CouchbaseLite.init(reactContext);
        // Database.log is static, so these console settings apply to logging from every database
        // in the process.
        com.couchbase.lite.Log consoleLogger = Database.log;
        consoleLogger.getConsole().setDomains(LogDomain.ALL_DOMAINS);
        consoleLogger.getConsole().setLevel(LogLevel.WARNING);
    }

    /**
     * Root for every database this module opens, deletes or lists: the default Couchbase Lite
     * directory with "/couchbase" appended.
     */
    private String getDatabaseDirectory() {
        return new DatabaseConfiguration().getDirectory() + COUCHBASE_DIR;
    }

    /**
     * Runs the query, then purges each matching document inside one batch; the first result column
     * is read as the document ID, so the query must select the ID first. A purge failure or
     * missing document is only logged and does not stop the loop, while a failure of execute or
     * inBatch rejects the promise. Otherwise the promise resolves with the database name after the
     * batch.
     */
    private void purgeDocumentsForQuery(String databaseName, Promise promise, Database database, Query query) {
        try {
            ResultSet resultSet = query.execute();

            // Purge all matching documents in a single batch
            database.inBatch(() -> {
                for (Result result : resultSet) {
                    String id = result.getString(0);
                    Document doc = database.getDocument(id);
                    if (doc != null) {
                        try {
                            database.purge(doc);
                        } catch (CouchbaseLiteException e) {
                            Log.e(TAG, "Error purging document", e);
                        }
                    } else {
                        Log.i(TAG, String.format("purgeDocumentsForQuery: Document not found %s", id));
                    }
                }
            });
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Error purging documents", e);
            promise.reject("database_error", e);
            return;
        }

        promise.resolve(databaseName);
    }

    /**
     * Returns null when the name is not in openDatabases; the promise is not used here, so each
     * caller does its own rejection.
     */
    private Database getOpenDatabase(String databaseName, Promise promise) {
        return openDatabases.get(databaseName);
    }

    /**
     * Logs at error level and rejects with the same text, for failures that carry no exception.
     */
    private void logAndReject(String code, String message, Promise promise) {
        Log.e(TAG, message);
        promise.reject(code, message);
    }

    /**
     * Registration is done by replicationManager; the promise resolves with the database name
     * straight away, not on the first change.
     */
    @ReactMethod
    public void addOnChangeListener(String databaseName, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        replicationManager.addDatabaseListener(database);
        promise.resolve(databaseName);
    }

    /**
     * An unknown or already closed name is not an error and resolves with the name. A close that
     * throws leaves the database cached and registered, because the private overload cleans up
     * only after close returns.
     */
    @ReactMethod
    public void closeDatabase(String databaseName, Promise promise) {
        Database database = openDatabases.get(databaseName);

        if(database == null) {
            promise.resolve(databaseName);
            return;
        }

        try {
            closeDatabase(database, databaseName);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, String.format("Error closing database %s", databaseName), e);
            promise.reject("database_error", e);
            return;
        }

        promise.resolve(databaseName);
    }

    /**
     * A null index from IndexBuilder is rejected with ERROR_EMPTY_INDEX_PROPERTIES before the
     * database is touched; otherwise the index is created under indexName and the promise resolves
     * with the database name.
     */
    @ReactMethod
    public void createFullTextIndex(String databaseName, String indexName, ReadableArray items, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        FullTextIndex index = IndexBuilder.fullTextIndex(items);

        if(index == null) {
            logAndReject(ERROR_EMPTY_INDEX_PROPERTIES, "Index has empty properties", promise);
            return;
        }

        try {
            database.createIndex(indexName, index);
            promise.resolve(databaseName);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Error creating index", e);
            promise.reject("database_error", e);
        }
    }

    /**
     * Same flow as createFullTextIndex, with a value index built from keys instead of a full-text
     * index.
     */
    @ReactMethod
    public void createIndex(String databaseName, String indexName, ReadableArray keys, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        ValueIndex index = IndexBuilder.valueIndex(keys);

        if(index == null) {
            logAndReject(ERROR_EMPTY_INDEX_PROPERTIES, "Index has empty properties", promise);
            return;
        }

        try {
            database.createIndex(indexName, index);
            promise.resolve(databaseName);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Error creating index", e);
            promise.reject("database_error", e);
        }
    }

    /**
     * Works on files by name in the module's directory, so the database need not be open.
     */
    @ReactMethod
    public void deleteDatabase(String databaseName, Promise promise) {
        try {
            Database.delete(databaseName, new File(getDatabaseDirectory()));
        } catch (Exception e) {
            // A CouchbaseLiteException with code 7 resolves like a successful delete; any other
            // exception rejects.
            if(e instanceof CouchbaseLiteException && ((CouchbaseLiteException) e).getCode() == 7) {
                promise.resolve(databaseName);
            } else {
                promise.reject(e);
            }

            return;
        }

        promise.resolve(databaseName);
    }

    /**
     * A missing ID rejects with document_not_found. Couchbase Lite's delete leaves a deleted
     * revision that can replicate, whereas purgeDocument removes the document locally.
     */
    @ReactMethod
    public void deleteDocument(String databaseName, String id, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        Document doc = database.getDocument(id);

        if(doc == null) {
            promise.reject("document_not_found", String.format("Document %s not found", id));
            return;
        }

        try {
            database.delete(doc);
            promise.resolve(databaseName);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Error deleting document", e);
            promise.reject("database_error", e);
        }
    }

    /**
     * Size is the on-disk size of the database folder and documentCount comes from getCount; both
     * pass through getInt, so a value above Integer.MAX_VALUE rejects with database_info_error
     * instead of being truncated.
     */
    @ReactMethod
    public void getDatabaseInformation(String databaseName, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        final int size;
        final int documentCount;
        try {
            size = getDatabaseSize(database);
            documentCount = getDocumentCount(database);
        } catch (Exception e) {
            promise.reject("database_info_error", "Error getting database size: " + e.getMessage(), e);
            return;
        }

        WritableMap map = new WritableNativeMap();
        map.putInt("documentCount", documentCount);
        map.putInt("databaseSizeInBytes", size);
        promise.resolve(map);
    }

    /**
     * Lists the database names found on disk, whether open or not; a missing or empty directory
     * gives an empty array under "databases".
     */
    @ReactMethod
    public void getDatabases(Promise promise) {
        WritableMap databases = new WritableNativeMap();
        WritableArray array = DocumentConverter.listToArray(Arrays.asList(getDatabases()));
        databases.putArray("databases", array);
        promise.resolve(databases);
    }

    /**
     * Resolves with null, not a rejection, when no document has the ID, unlike deleteDocument and
     * purgeDocument.
     */
    @ReactMethod
    public void getDocument(String databaseName, String id, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        try {
            Document doc = database.getDocument(id);
            if (doc != null) {
                Map<String, Object> properties = doc.toMap();
                WritableMap document = DocumentConverter.documentToMap(properties);
                promise.resolve(document);
            } else {
                promise.resolve(null);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Error retrieving document %s: %s", id, e.getMessage()));
            promise.reject("database_error", e);
        }
    }

    @ReactMethod
    public void getReplicationInformation(String replicatorId, Promise promise) {
        replicationManager.getReplicationInformation(replicatorId, promise);
    }

    /**
     * Only checks the openDatabases cache and never rejects.
     */
    @ReactMethod
    public void isDatabaseOpen(String databaseName, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);
        promise.resolve(database != null);
    }

    /**
     * A name already in openDatabases resolves at once, and the encryptionKey argument is not used
     * for that call.
     */
    @ReactMethod
    void openDatabase(String databaseName, String encryptionKey, Promise promise) {
        if(openDatabases.containsKey(databaseName)) {
            Log.i(TAG, "Database is already open");
            promise.resolve(databaseName);
        } else {
            Database database;

            try {
                DatabaseConfiguration config = new DatabaseConfiguration();
                config.setDirectory(getDatabaseDirectory());

                // A null key opens the database unencrypted; a non-null string is wrapped as an
                // EncryptionKey.
                if (encryptionKey != null) {
                    config.setEncryptionKey(new EncryptionKey(encryptionKey));
                }

                database = new Database(databaseName, config);
                // The handle is cached only after the constructor succeeds, so a failed open
                // leaves no entry and a later call can try again.
                openDatabases.put(databaseName, database);
            } catch (CouchbaseLiteException err) {
                Log.e(TAG, String.format("Error opening database %s", databaseName), err);
                promise.reject("database_error", String.format("Could not open database %s", databaseName), err);
                return;
            }
            promise.resolve(databaseName);
        }
    }

    /**
     * A missing ID rejects with document_not_found; otherwise the document is purged and the
     * promise resolves with the database name.
     */
    @ReactMethod
    public void purgeDocument(String databaseName, String id, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        Document doc = database.getDocument(id);

        if(doc == null) {
            promise.reject("document_not_found", String.format("Document %s not found", id));
        } else {
            try {
                database.purge(doc);
                promise.resolve(databaseName);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Error purging document", e);
                promise.reject("database_error", e);
            }
        }
    }

    /**
     * Null or empty channels resolve with the database name and purge nothing; otherwise
     * QueryBuilder.byChannels selects the documents and purgeDocumentsForQuery purges them and
     * settles the promise.
     */
    @ReactMethod
    public void purgeDocumentsByChannel(String databaseName, ReadableArray channels, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        // Null when setDatabaseLocale was never called for this database.
        String locale = openDatabaseLocales.get(databaseName);

        if(channels == null || channels.size() == 0) {
            Log.i(TAG, String.format("purgeChannelDocuments: No channels specified for deletion - databaseName %s", databaseName));
            promise.resolve(databaseName);
            return;
        }

        purgeDocumentsForQuery(databaseName, promise, database, QueryBuilder.byChannels(database, channels, locale));
    }

    /**
     * Same pattern as purgeDocumentsByChannel, with the documents chosen by QueryBuilder.byType
     * over the given types.
     */
    @ReactMethod
    public void purgeDocumentsByType(String databaseName, ReadableArray types, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        String locale = openDatabaseLocales.get(databaseName);

        if(types == null || types.size() == 0) {
            Log.i(TAG, String.format("purgeDocumentsByType: No types specified for deletion - databaseName %s", databaseName));
            promise.resolve(databaseName);
            return;
        }

        purgeDocumentsForQuery(databaseName, promise, database, QueryBuilder.byType(database, types, locale));
    }

    /**
     * Builds the query from descriptor with the database's locale and resolves with the current
     * results. When subscriptionToken is non-null it also attaches a listener that emits
     * LiveQueryChanged through replicationManager on each result change. A QueryException from the
     * builder rejects as query_builder_error and a CouchbaseLiteException as query_error.
     */
    @ReactMethod
    public void query(String databaseName, ReadableMap descriptor, String subscriptionToken, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        String locale = openDatabaseLocales.get(databaseName);

        try {
            Query query = QueryBuilder.build(database, descriptor, locale);

            // See if they're wanting to be notified of changes to the query
            if(subscriptionToken != null) {
                // The key joins database and token, so one token can be reused across databases;
                // database "main" with token "a" gives the key "main-a".
                String listenerKey = databaseName + "-" + subscriptionToken;
                ListenerToken token = query.addChangeListener(new QueryChangeListener() {
                    @Override
                    public void changed(QueryChange change) {
                        ResultSet resultSet = change.getResults();
                        WritableMap map = new WritableNativeMap();
                        map.putString("databaseName", databaseName);
                        map.putString("subscriptionToken", subscriptionToken);
                        map.putArray("resultSet", DocumentConverter.resultSetToArray(resultSet));
                        replicationManager.emitEvent(ReplicationEventType.LiveQueryChanged, map);
                    }
                });

                // Reusing a key replaces the stored subscription and detaches the old listener, so
                // each key holds at most one live listener.
                ListenerSubscription previous = listenerTokens.put(listenerKey, new ListenerSubscription(token, query, databaseName));
                if(previous != null) {
                    previous.query.removeChangeListener(previous.token);
                }
            }

            // The first results come from this execute call; later changes arrive only as events.
            ResultSet resultSet = query.execute();
            promise.resolve(DocumentConverter.resultSetToArray(resultSet));
        } catch (QueryException e) {
            promise.reject("query_builder_error", e);
        } catch (CouchbaseLiteException e) {
            promise.reject("query_error", e);
        }
    }

    /**
     * Mirror of addOnChangeListener; resolves with the database name after replicationManager has
     * been asked to remove the listener.
     */
    @ReactMethod
    public void removeOnChangeListener(String databaseName, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        replicationManager.removeDatabaseListener(database);
        promise.resolve(databaseName);
    }

    /**
     * DocumentConverter builds a MutableDocument from data under the given id, which is then
     * saved; a save failure rejects with database_error.
     */
    @ReactMethod
    public void saveDocument(String databaseName, String id, ReadableMap data, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        MutableDocument document = DocumentConverter.toMutableDocument(data, id);

        try {
            database.save(document);
            promise.resolve(databaseName);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Error saving document", e);
            promise.reject("database_error", e);
        }
    }

    /**
     * Requires an open database; the locale is held in openDatabaseLocales and applies to later
     * query and purge calls.
     */
    @ReactMethod
    public void setDatabaseLocale(String databaseName, String locale, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        openDatabaseLocales.put(databaseName, locale);
        promise.resolve(databaseName);
    }

    /**
     * Only checks that the database is open; the promise is passed on to replicationManager and is
     * not settled here.
     */
    @ReactMethod
    public void startReplication(String databaseName, String target, String type, ReadableMap options,
                                 Boolean continuous, Promise promise) {
        Database database = getOpenDatabase(databaseName, promise);

        if(database == null) {
            DatabaseErrors.rejectNotOpen(promise, databaseName);
            return;
        }

        replicationManager.startReplication(database, target, type, options, continuous, promise);
    }

    @ReactMethod
    void stopReplication(String replicatorId, Promise promise) {
        replicationManager.stopReplication(replicatorId, promise);
    }

    /**
     * Resolves with the token whether or not a subscription existed, so an unknown or repeated
     * token is not an error.
     */
    @ReactMethod
    void unsubscribeQuery(String databaseName, String subscriptionToken, Promise promise) {
        String listenerKey = databaseName + "-" + subscriptionToken;
        ListenerSubscription subscription = listenerTokens.get(listenerKey);

        if(subscription != null) {
            // The listener is detached before the entry is dropped, since the stored query and
            // token are the only way to remove it.
            subscription.query.removeChangeListener(subscription.token);
            listenerTokens.remove(listenerKey);
        }

        promise.resolve(subscriptionToken);
    }

    /**
     * Folder of one database: name "main" gives the root from getDatabaseDirectory() followed by
     * "/main.cblite2"; used to measure size.
     */
    private File getDatabaseDirectory(String databaseName) {
        return new File(getDatabaseDirectory() + "/" + String.format(COUCHBASE_DB_NAME_FORMAT, databaseName));
    }

    /**
     * Sums the folder with FileUtils.directorySize and narrows the long through getInt, which
     * throws above Integer.MAX_VALUE bytes.
     */
    private int getDatabaseSize(Database database) throws Exception {
        return getInt(FileUtils.directorySize(getDatabaseDirectory(database.getName())));
    }

    private int getDocumentCount(Database database) throws Exception {
        return getInt(database.getCount());
    }

    /**
     * Guards the narrowing cast: 2147483647 is returned unchanged while 2147483648 throws.
     */
    private int getInt(long value) throws Exception {
        if(value > Integer.MAX_VALUE ) {
            throw new Exception("Error getting count. Long cannot be cast to int without changing the value. You must have a lot of documents!");
        }

        return (int) value;
    }

    /**
     * Each entry whose path ends with ".cblite2" counts as a database and the suffix is removed,
     * so "main.cblite2" is listed as "main". listFiles returns null when the directory is missing
     * or unreadable, which yields an empty array.
     */
    private String[] getDatabases() {
        File dir = new File(getDatabaseDirectory());
        File[] files = dir.listFiles();

        if(files == null) {
            return new String[0];
        }

        ArrayList<String> list = new ArrayList<>();

        for(File f : files) {
            String path = f.getPath();

            if(path.endsWith(COUCHBASE_EXTENSION)) {
                String name = f.getName();

                list.add(name.replace(COUCHBASE_EXTENSION, ""));
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * The handle is closed first; the cache entry, the database's replicators and its live query
     * subscriptions are dropped only if close does not throw.
     */
    private void closeDatabase(Database database, String databaseName) throws CouchbaseLiteException {
        database.close();
        openDatabases.remove(databaseName);
        replicationManager.removeReplicators(databaseName);
        // Subscriptions are matched by their stored databaseName, not by the key prefix.
        listenerTokens.values().removeIf(subscription -> subscription.databaseName.equals(databaseName));
    }

    @Override
    public String getName() {
        return RN_MODULE_NAME;
    }

    /**
     * Holds what unsubscribeQuery and closeDatabase need for one live query listener: the token
     * and query to detach it, and the database name to group it by.
     */
    private static class ListenerSubscription {
        ListenerToken token;
        Query query;
        String databaseName;

        ListenerSubscription(ListenerToken listenerToken, Query query, String databaseName) {
            this.token = listenerToken;
            this.query = query;
            this.databaseName = databaseName;
        }
    }
}
