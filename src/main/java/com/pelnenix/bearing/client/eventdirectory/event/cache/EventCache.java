package com.pelnenix.bearing.client.eventdirectory.event.cache;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory copy of the hub's event records (the download info: database and asset URLs, ...)
 * from the last directory fetch, keyed by event oid.
 */
public class EventCache {
    private static final String TAG = EventCache.class.getSimpleName();

    private static final EventCache instance = new EventCache();

    private final Map<String, JSONObject> events = new HashMap<String, JSONObject>();

    public static EventCache getInstance() {
        return instance;
    }

    public synchronized void putEvent(JSONObject eventJson) {
        if (eventJson != null && eventJson.optString("oid").length() > 0) {
            events.put(eventJson.optString("oid"), eventJson);
        }
    }

    /** The hub's record of the event, or null when it was not fetched in this run. */
    public synchronized JSONObject getEvent(String eventOid) {
        return events.get(eventOid);
    }

    public synchronized void removeEventFromCache(String eventOid) {
        events.remove(eventOid);
    }
}
