/*
 * Passes Couchbase Lite change and replication callbacks to JavaScript as events, each sent
 * through emitEvent on the RCTDeviceEventEmitter. Database changes become DocumentChanged events
 * through one listener per database name, kept in databaseListeners. startReplication builds a
 * Replicator from the request, wraps it in a ReplicatorWrapper that has this class as its state
 * listener, and keeps it in replicators under a random id. onReplicatorChanged then emits
 * ReplicationChanged and ReplicationError and restarts runs that failed. stop, used by
 * stopReplication and removeReplicators, removes a wrapper from that map and marks it Stopped
 * before stopping it.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.q_2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.couchbase.lite.Database;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorActivityLevel;
import com.couchbase.lite.ReplicatorConfiguration;
import com.couchbase.lite.ReplicatorStatus;
import com.couchbase.lite.ReplicatorType;
import com.couchbase.lite.URLEndpoint;

/**
 * Emits the module's events, keeps a change listener per database name and the replicators by id.
 */
class ReplicationManager implements ReplicatorWrapper.ReplicatorStateListener {
	/**
	 * With 3, a replicator that keeps failing runs four times in all: the first start and three
	 * restarts. The fourth error stop sets it to Failed.
	 */
	private static final int MAX_RETRIES = 3;
	private final ReactApplicationContext reactContext;
	private final q_2 logger;
	/**
	 * Keyed by database name, so a name holds at most one listener token.
	 */
	private final Map<String, ListenerToken> databaseListeners = new ConcurrentHashMap<>();
	/**
	 * Keyed by the UUID string that startReplication returns to JavaScript.
	 */
	private final Map<String, ReplicatorWrapper> replicators = new ConcurrentHashMap<>();

	ReplicationManager(ReactApplicationContext reactContext, q_2 logger) {
		this.reactContext = reactContext;
		this.logger = logger;
	}

	void emitEvent(ReplicationEventType type, WritableMap map) {
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(type.getValue(), map);
	}

	void addDatabaseListener(Database database) {
		// Replaces the listener of a database that was closed and opened again.
		removeDatabaseListener(database);
		// The listener turns each DatabaseChange into a map through EventMapper and emits it as
		// DocumentChanged.
		databaseListeners.put(database.getName(), database.addChangeListener(change ->
				emitEvent(ReplicationEventType.DocumentChanged, DocumentConverter.documentToMap(EventMapper.toChangeMap(change)))));
	}

	/**
	 * A name with no listener leaves both the map and the database untouched.
	 */
	void removeDatabaseListener(Database database) {
		ListenerToken token = databaseListeners.remove(database.getName());

		if(token != null) {
			database.removeChangeListener(token);
		}
	}

	/**
	 * type must be a ReplicatorType constant name such as "PUSH" or "PUSH_AND_PULL". An unparsable
	 * target or an unknown type rejects with replication_error before any replicator exists.
	 * options may be null; only its "channels" array and "headers" map are read here, though the
	 * whole options map goes to the wrapper.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void startReplication(Database database, String target, String type, ReadableMap options, Boolean continuous,
						  Promise promise) {
		ReplicatorConfiguration config;

		try {
			config = new ReplicatorConfiguration(database, new URLEndpoint(new URI(target)));
			config.setType(ReplicatorType.valueOf(type));
		} catch (URISyntaxException | IllegalArgumentException e) {
			promise.reject("replication_error", e);
			return;
		}

		config.setContinuous(continuous);

		if(options != null && options.hasKey("channels")) {
			// The raw casts hand the bridge's list and map copies to the configuration without
			// checking their elements.
			config.setChannels((List) options.getArray("channels").toArrayList());
		}

		if(options != null && options.hasKey("headers")) {
			config.setHeaders((Map) options.getMap("headers").toHashMap());
		}

		ReplicatorWrapper wrapper = new ReplicatorWrapper(new Replicator(config), UUID.randomUUID().toString(), options)
				.setListener(this);
		// The change listener is added before start(), so the first status changes already reach
		// the wrapper's updateState; its token is kept on the wrapper.
		wrapper.setListenerToken(wrapper.getReplicator().addChangeListener(change ->
				wrapper.updateState(change.getStatus().getActivityLevel())));
		// Stored before start(), so the id is already known to getReplicationInformation and stop
		// when the first callbacks arrive.
		replicators.put(wrapper.getReplicatorId(), wrapper);
		wrapper.getReplicator().start();
		// The promise resolves as soon as the replicator is started, not when it is connected or
		// idle.
		promise.resolve(wrapper.getReplicatorId());
	}

	void stopReplication(String replicatorId, Promise promise) {
		// An unknown id reaches stop as null, which does nothing, and the promise still resolves
		// with the id.
		stop(replicators.get(replicatorId));
		promise.resolve(replicatorId);
	}

	void getReplicationInformation(String replicatorId, Promise promise) {
		ReplicatorWrapper wrapper = replicators.get(replicatorId);

		if(wrapper == null) {
			promise.reject("replicator_not_found", String.format("Replicator %s not found", replicatorId));
			return;
		}

		promise.resolve(DocumentConverter.documentToMap(EventMapper.toReplicatorMap(wrapper.getReplicator(), replicatorId)));
	}

	void removeReplicators(String databaseName) {
		// stop removes entries while this loop runs; the ConcurrentHashMap iterator allows that
		// without a ConcurrentModificationException.
		for(ReplicatorWrapper wrapper : replicators.values()) {
			if(wrapper.getDatabaseName().equals(databaseName)) {
				stop(wrapper);
			}
		}
	}

	/**
	 * A replicator that stops with an error, not by stopReplication, is started again up to
	 * MAX_RETRIES times, then its state is Failed. IDLE or BUSY resets the count.
	 */
	@Override
	public void onReplicatorChanged(ReplicatorWrapper wrapper) {
		// The map is built once and sent in both events, so ReplicationChanged and
		// ReplicationError for one change carry the same content.
		Replicator replicator = wrapper.getReplicator();
		ReplicatorStatus status = replicator.getStatus();
		Map<String, Object> map = EventMapper.toReplicatorMap(replicator, wrapper.getReplicatorId());
		emitEvent(ReplicationEventType.ReplicationChanged, DocumentConverter.documentToMap(map));

		if(status.getError() != null) {
			emitEvent(ReplicationEventType.ReplicationError, DocumentConverter.documentToMap(map));
		}

		ReplicatorActivityLevel level = status.getActivityLevel();

		if(level == ReplicatorActivityLevel.IDLE || level == ReplicatorActivityLevel.BUSY) {
			wrapper.resetRetryCount();
		} else if(wrapper.isStopped() && status.getError() != null && wrapper.getState() != ReplicatorWrapper.ReplicatorState.Stopped) {
			// Each failed stop below MAX_RETRIES raises the count and restarts the same
			// replicator; once the count has reached 3, the next failed stop sets Failed instead.
			if(wrapper.getRetryCount() < MAX_RETRIES) {
				wrapper.incrementRetryCount();
				logger.log(String.format("Replicator %s stopped with an error, retry %d", wrapper.getReplicatorId(), wrapper.getRetryCount()));
				replicator.start();
			} else {
				wrapper.setState(ReplicatorWrapper.ReplicatorState.Failed);
			}
		}
	}

	/**
	 * Stops and forgets the replicator; null is ignored.
	 */
	private void stop(ReplicatorWrapper wrapper) {
		if(wrapper != null) {
			replicators.remove(wrapper.getReplicatorId());
			// The state is set to Stopped before stop(), so the STOPPED status that stop() causes
			// does not pass the retry check in onReplicatorChanged.
			wrapper.setState(ReplicatorWrapper.ReplicatorState.Stopped);
			wrapper.getReplicator().stop();
		}
	}
}
