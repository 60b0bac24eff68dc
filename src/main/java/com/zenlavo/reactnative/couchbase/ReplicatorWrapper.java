/*
 * Pairs a Couchbase Lite Replicator with its ID, the options it was started with, a retry counter
 * and a coarse ReplicatorState. updateState maps each activity-level change onto that state and,
 * once the replicator's live status is no longer connecting, notifies the single registered
 * ReplicatorStateListener. The listener token and retry count are only stored here; callers decide
 * when to set, increment or reset them.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.ReadableMap;

import com.couchbase.lite.Database;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorActivityLevel;
import com.couchbase.lite.URLEndpoint;

class ReplicatorWrapper {
    private boolean finished;
    private ListenerToken listenerToken;
    private ReadableMap options;
    private Replicator replicator;
    private ReplicatorStateListener listener;
    private String replicatorId;
    /**
     * Stays Unknown until the first updateState or setState call.
     */
    private ReplicatorState state = ReplicatorState.Unknown;
    private int retryCount;

    ReplicatorWrapper(Replicator replicator, String replicatorId, ReadableMap options) {
        this.replicator = replicator;
        this.replicatorId = replicatorId;
        this.options = options;
    }

    Database getDatabase() {
        return replicator.getConfig().getDatabase();
    }

    String getDatabaseName() {
        return getDatabase().getName();
    }

    ListenerToken getListenerToken() {
        return listenerToken;
    }

    int getRetryCount() {
        return retryCount;
    }

    ReadableMap getOptions() {
        return options;
    }

    Replicator getReplicator() {
        return replicator;
    }

    String getReplicatorId() {
        return replicatorId;
    }

    public boolean isFinished() {
        return finished;
    }

    ReplicatorState getState() {
        return state;
    }

    /**
     * The target is cast to URLEndpoint, so any other endpoint type throws ClassCastException
     * here.
     */
    String getTarget() {
        return ((URLEndpoint)replicator.getConfig().getTarget()).getURL().toString();
    }

    void incrementRetryCount() {
        retryCount++;
    }

    /**
     * Reads the replicator's live status, not the stored state; every level except CONNECTING
     * counts as settled, including STOPPED and OFFLINE.
     */
    boolean isSettled() {
        return replicator.getStatus().getActivityLevel() != ReplicatorActivityLevel.CONNECTING;
    }

    boolean isStopped() {
        return replicator.getStatus().getActivityLevel() == ReplicatorActivityLevel.STOPPED;
    }

    void resetRetryCount() {
        retryCount = 0;
    }

    void setListenerToken(ListenerToken listenerToken) {
        this.listenerToken = listenerToken;
    }

    /**
     * Returns this so it can be chained after construction; only one listener is held and a new
     * one replaces the old.
     */
    ReplicatorWrapper setListener(ReplicatorStateListener listener) {
        this.listener = listener;
        return this;
    }

    void setState(ReplicatorState state) {
        this.state = state;
    }

    /**
     * Levels other than the four listed, such as STOPPED, leave state unchanged. For example BUSY
     * sets Busy and then notifies, while CONNECTING sets Connecting and notifies only if the live
     * status has already moved on. The listener is copied to a local so the null check and the
     * call use the same reference.
     */
    void updateState(ReplicatorActivityLevel activityLevel) {
        // State
        if(activityLevel.equals(ReplicatorActivityLevel.CONNECTING)) {
            setState(ReplicatorState.Connecting);
        } else if(activityLevel.equals(ReplicatorActivityLevel.IDLE)) {
            setState(ReplicatorState.Idle);
        } else if(activityLevel.equals(ReplicatorActivityLevel.BUSY)) {
            setState(ReplicatorState.Busy);
        } else if(activityLevel.equals(ReplicatorActivityLevel.OFFLINE)) {
            setState(ReplicatorState.Offline);
        }

        if(isSettled()) {
            ReplicatorStateListener listener = this.listener;

            if(listener != null) {
                listener.onReplicatorChanged(this);
            }
        }
    }

    /**
     * Called by updateState with the wrapper itself after a state update while the replicator is
     * not connecting.
     */
    interface ReplicatorStateListener {
        void onReplicatorChanged(ReplicatorWrapper wrapper);
    }

    /**
     * updateState never assigns Connected, Stopped or Failed; only setState can set them.
     */
    enum ReplicatorState {
        Unknown,
        Connecting,
        Busy,
        Idle,
        Offline,
        Connected,
        Stopped,
        Failed;
    }
}
