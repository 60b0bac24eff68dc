// Couchbase Lite stand-in for the sync server side: connects to the target and reports its states.
package com.couchbase.lite;

import java.io.IOException;
import java.net.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.couchbase.lite.ReplicatorActivityLevel.*;

public class Replicator {
	private final ReplicatorConfiguration config;
	private final Map<ListenerToken, ReplicatorChangeListener> listeners = new ConcurrentHashMap<>();
	private ReplicatorStatus status = new ReplicatorStatus(STOPPED, new ReplicatorProgress(0, 0), null);
	private int run;

	public Replicator(ReplicatorConfiguration config) { this.config = config; }

	public ReplicatorConfiguration getConfig() { return config; }

	public ReplicatorStatus getStatus() { return status; }

	public ListenerToken addChangeListener(ReplicatorChangeListener listener) {
		ListenerToken token = new ListenerToken();
		listeners.put(token, listener);
		return token;
	}

	/**
	 * Opens only a plain TCP connection and moves no documents: there is no TLS for wss and no
	 * WebSocket handshake. Couchbase Lite replicates over a WebSocket, while here completed just
	 * jumps to the local document count.
	 */
	public synchronized void start() {
		int thisRun = report(++run, CONNECTING, 0, null);
		boolean continuous = config.isContinuous();
		new Thread(() -> {
			URI url = config.getTarget().getURL();
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : "wss".equals(url.getScheme()) ? 443 : 80), 5000);
				report(thisRun, BUSY, 0, null);
				report(thisRun, BUSY, Long.MAX_VALUE, null);
				report(thisRun, continuous ? IDLE : STOPPED, Long.MAX_VALUE, null);
			} catch (IOException e) {
				report(thisRun, continuous ? OFFLINE : STOPPED, 0, new CouchbaseLiteException(String.valueOf(e.getMessage()), "Network", 1001));
			}
		}).start();
	}

	public synchronized void stop() { report(++run, STOPPED, status.getProgress().getCompleted(), null); }

	// Reports only for the latest start or stop, so a stopped run stays silent.
	private synchronized int report(int from, ReplicatorActivityLevel level, long completed, CouchbaseLiteException error) {
		if (from == run) {
			long total = config.getDatabase().getCount();
			status = new ReplicatorStatus(level, new ReplicatorProgress(Math.min(completed, total), total), error);
			for (ReplicatorChangeListener listener : listeners.values()) listener.changed(new ReplicatorChange(status));
		}
		return from;
	}
}
