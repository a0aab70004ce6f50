/*
 * Finds the bundled event archives once, when constructed, and installs them one per next() call
 * in the order the asset listing gave them. Each install inflates the archive through
 * EventModuleManager, then migrates the tables, then the views. Each step runs only if the one
 * before it succeeded. readEventJson supplies the event record that EventModuleManager is built
 * from. The cursor only moves forward, so a failed event is never retried, and a caller can loop
 * on next() up to getCount() times.
 */
package com.pelnenix.bearing.client.util.db.unpack;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.startup.BundledEventUnpackDelegate;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs the events shipped inside the app: each assets/databases/&lt;oid&gt;.zip is an event
 * database, described by assets/events/&lt;oid&gt;/event.json (the event record as the hub sends
 * it). next() installs one event per call.
 */
public class BundledEventUnpacker {

    private static final String TAG = BundledEventUnpacker.class.getSimpleName();

    private final List<String> eventOids = new ArrayList<String>();
    private int position = 0;

    public BundledEventUnpacker() {
        try {
            // Only names ending in .zip count, and the oid is the name minus that suffix, so
            // "abc.zip" gives "abc". If listing fails, the list stays empty and isEmpty() is true.
            String[] names = ApplicationDelegate.getContext().getAssets().list("databases");
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(".zip")) {
                        eventOids.add(name.substring(0, name.length() - ".zip".length()));
                    }
                }
            }
        } catch (IOException e) {
            CCLogger.warn(TAG, "BundledEventUnpacker", "no bundled events: " + e.getMessage());
        }
    }

    public boolean isEmpty() {
        return eventOids.isEmpty();
    }

    public int getCount() {
        return eventOids.size();
    }

    /** Unpacks and migrates the next bundled event and writes its record; false when it failed. */
    public boolean next(BundledEventUnpackDelegate delegate) {
        // Past the end it returns false, the same as a failed install, so callers should bound
        // their loop with getCount().
        if (position >= eventOids.size()) {
            return false;
        }
        // The position advances before the work starts, so the next call moves on to the next
        // event even if this one fails.
        String eventOid = eventOids.get(position++);
        Context context = ApplicationDelegate.getContext();
        EventModuleManager manager = new EventModuleManager(readEventJson(context, eventOid));
        // The two migrations take the event mutex and commit separately, so the tables stay
        // migrated even when the view step then fails.
        boolean ok = manager.inflateBundledEvent(delegate)
                && EventDatabaseMigrationUtility.migrate(context, eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS
                && EventDatabaseMigrationUtility.migrate(context, eventOid, new MigrationSpec.NativeSpec()) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;
        if (!ok) {
            CCLogger.error(TAG, "next", "failed to unpack bundled event " + eventOid);
        }
        return ok;
    }

    private static JSONObject readEventJson(Context context, String eventOid) {
        JSONObject json = null;
        try {
            InputStream in = context.getAssets().open("events/" + eventOid + "/event.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // A missing or unparsable file is logged and replaced with an empty object below, so
            // EventModuleManager never receives null.
            json = new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            CCLogger.warn(TAG, "readEventJson", "no event.json for bundled event " + eventOid);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "readEventJson", "bad event.json for bundled event " + eventOid);
        }
        try {
            if (json == null) {
                json = new JSONObject();
            }
            // The oid is always set from the archive name, replacing any oid in event.json, so the
            // record matches the database it was unpacked from.
            json.put("oid", eventOid);
        } catch (JSONException ignored) {
            // put with a string key and value does not fail
        }
        return json;
    }
}
