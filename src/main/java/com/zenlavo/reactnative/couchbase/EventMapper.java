/*
 * Converts Couchbase Lite database-change and replicator objects into plain string-keyed maps for
 * event payloads. toReplicatorMap nests the result of toStatusMap, which in turn nests toErrorMap
 * under "exception" only when that map is non-empty. The null-tolerant mappers return an empty map
 * rather than null, so callers can read or merge the result without a null check.
 */
package com.zenlavo.reactnative.couchbase;

import java.util.HashMap;
import java.util.Map;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DatabaseChange;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorStatus;

public class EventMapper
{
	/**
	 * A null change yields an empty map; otherwise the map carries the source database name and
	 * the IDs of the changed documents.
	 */
	public static Map<String, Object> toChangeMap(DatabaseChange change)
	{
		Map<String, Object> map = new HashMap<>();

		if (change != null)
		{
			map.put("databaseName", change.getDatabase().getName());
			map.put("changedIds", change.getDocumentIDs());
		}

		return map;
	}

	/**
	 * Returns an empty map both when status is null and when it holds no error; toStatusMap relies
	 * on that emptiness to decide whether to add an exception entry.
	 */
	public static Map<String, Object> toErrorMap(ReplicatorStatus status)
	{
		Map<String, Object> map = new HashMap<>();

		if (status != null)
		{
			CouchbaseLiteException error = status.getError();

			if (error != null)
			{
				map.put("code", error.getCode());
				map.put("domain", error.getDomain());
				map.put("info", error.getInfo());
				map.put("message", error.getMessage());
			}
		}

		return map;
	}

	/**
	 * replicator must be non-null, since its config is read without a check; replicatorId is
	 * passed through as given, and the current status is nested under "status".
	 */
	public static Map<String, Object> toReplicatorMap(Replicator replicator, String replicatorId)
	{
		Map<String, Object> map = new HashMap<>();
		map.put("databaseName", replicator.getConfig().getDatabase().getName());
		map.put("replicatorId", replicatorId);
		map.put("target", replicator.getConfig().getTarget().toString());
		map.put("type", replicator.getConfig().getType().toString());
		map.put("isContinuous", replicator.getConfig().isContinuous());
		map.put("channels", replicator.getConfig().getChannels());
		map.put("headers", replicator.getConfig().getHeaders());
		map.put("status", toStatusMap(replicator.getStatus()));
		return map;
	}

	public static Map<String, Object> toStatusMap(ReplicatorStatus status)
	{
		Map<String, Object> map = new HashMap<>();

		if (status != null)
		{
			map.put("activityLevel", status.getActivityLevel().toString());
			map.put("progressCompleted", status.getProgress().getCompleted());
			map.put("progressTotal", status.getProgress().getTotal());

			// Error
			Map<String, Object> errorMap = EventMapper.toErrorMap(status);

			// A status without an error gets no "exception" key at all, rather than an empty one.
			if (errorMap.size() > 0)
			{
				map.put("exception", errorMap);
			}
		}

		return map;
	}

}
