package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Keeps the stored events in line with the hub's event records. What only the device knows about
 * an event (whether it is downloaded, its unlock secret) survives an update. When the selected
 * event changes, the selection is refreshed and "com.pelnenix.eventDataChanged" is broadcast.
 */
public class EventProvider {

    private static final String TAG = EventProvider.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static EventProvider instance;

    public static synchronized EventProvider getInstance() {
        if (instance == null) {
            instance = new EventProvider();
        }
        return instance;
    }

    private EventProvider() {
    }

    /**
     * Stores the hub's record of an event.
     *
     * @param preview whether the record came from the preview events
     */
    public synchronized void updateEvent(Event event, boolean preview) {
        if (event == null || event.getOid() == null) {
            return;
        }
        Event stored = SyncObject.findFirstByOid(Event.class, event.getOid());
        if (stored != null) {
            event.setIsDownloaded(stored.isDownloaded());
            event.setEventSecret(stored.getEventSecret());
        } else {
            event.setIsDownloaded(false);
        }
        if (preview) {
            event.put("preview", true);
        }
        event.setUpdatedBy("S");
        event.save();
        if (DEBUG) CCLogger.verbose(TAG, "updateEvent", event.toString());

        if (event.getOid().equals(Event.getSelectedEventOid())) {
            Event.setSelectedEvent(SyncObject.findFirstByOid(Event.class, event.getOid()));
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .sendBroadcast(new Intent("com.pelnenix.eventDataChanged"));
        }
    }
}
