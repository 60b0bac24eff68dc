// Couchbase Lite stand-in.
package com.couchbase.lite;

public enum ReplicatorType { PUSH_AND_PULL, PUSH, PULL }
