package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the hub's event records: one event ({"event": {..}}), a directory ({"events": [..]}) or a
 * bare array of event records. The events are handed to an EventProvider to be stored.
 */
public class EventDirectoryHandler {

    private static final String TAG = EventDirectoryHandler.class.getSimpleName();

    private final boolean storeEvents;
    private final ILongRunningProcessDelegate delegate;
    private final boolean previewEvents;

    /**
     * @param storeEvents   whether parse stores the events it reads
     * @param delegate      told when parsing ends or fails; may be null
     * @param previewEvents whether the records are preview events
     */
    public EventDirectoryHandler(boolean storeEvents, ILongRunningProcessDelegate delegate, boolean previewEvents) {
        this.storeEvents = storeEvents;
        this.delegate = delegate;
        this.previewEvents = previewEvents;
    }

    /**
     * @return the events read, in the order of the records
     */
    public List<Event> parse(String json, EventProvider provider) throws JSONException {
        List<Event> events = new ArrayList<Event>();
        if (delegate != null) {
            delegate.processDidBeginTask(this, null);
        }
        try {
            Object parsed = new JSONTokener(json).nextValue();
            JSONArray records = null;
            if (parsed instanceof JSONArray) {
                records = (JSONArray) parsed;
            } else if (parsed instanceof JSONObject) {
                JSONObject object = (JSONObject) parsed;
                if (object.optJSONArray("events") != null) {
                    records = object.optJSONArray("events");
                } else if (object.optJSONObject("event") != null) {
                    records = new JSONArray().put(object.optJSONObject("event"));
                }
            }
            if (records != null) {
                for (int i = 0; i < records.length(); i++) {
                    Event event = Event.fromJSON(records.optJSONObject(i));
                    if (event != null) {
                        events.add(event);
                        if (storeEvents && provider != null) {
                            provider.updateEvent(event, previewEvents);
                        }
                    }
                }
                if (storeEvents) {
                    Event.setLastEventDirectorySyncDate(previewEvents, new Date());
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "parse", "unreadable event records", e);
            if (delegate != null) {
                delegate.processDidError(this, e.getMessage(), e);
            }
            throw e;
        }
        if (delegate != null) {
            delegate.processDidComplete(this, null);
        }
        return events;
    }
}
