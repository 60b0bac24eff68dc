// Couchbase Lite stand-in.
package com.couchbase.lite;

public enum LogLevel { DEBUG, VERBOSE, INFO, WARNING, ERROR, NONE }
