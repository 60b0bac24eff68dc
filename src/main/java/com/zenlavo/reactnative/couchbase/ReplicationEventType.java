/*
 * Names of the events emitted to JavaScript, each carrying a getValue string equal to its constant
 * name.
 */
package com.zenlavo.reactnative.couchbase;

enum ReplicationEventType
{
    ReplicationError("ReplicationError"),
    ReplicationChanged("ReplicationChanged"),
    DocumentChanged("DocumentChanged"),
    LiveQueryChanged("LiveQueryChanged");

    private String value;

    ReplicationEventType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }
}
