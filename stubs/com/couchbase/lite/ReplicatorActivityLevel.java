// Couchbase Lite stand-in.
package com.couchbase.lite;

public enum ReplicatorActivityLevel { STOPPED, OFFLINE, CONNECTING, IDLE, BUSY }
