// Couchbase Lite stand-in.
package com.couchbase.lite;

public class ListenerToken {
}
