package com.pelnenix.bearing.beacons;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.push.ShowPushNotificationAsync;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import bluetooth.BeaconScanner;

/**
 * Watches the beacon regions (the event's beacon_triggers) and keeps a history of entering and
 * leaving them in a small local database (beacons.db, table region_history), which the beacon
 * debug list shows. Each start runs one pass: it asks the scanner which beacons are in range,
 * records an entry for each active region whose beacon is seen and an exit for each region left,
 * shows the trigger's notice (its name, opening its url) when its notify_when names that move
 * ("enter" or "exit") and records when, then stops. There is no Bluetooth hardware here: the
 * scanner is the stand-in {@link BeaconScanner}.
 */
public class BeaconMonitoringService extends Service {

    private static final String TAG = BeaconMonitoringService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_BEACON_TRIGGERS;

    public static void startService(Context context, String reason) {
        startService(context, reason, null);
    }

    /** Starts a monitoring pass for the event's regions; with no event only open regions are closed. */
    public static void startService(Context context, String reason, Event event) {
        Intent intent = new Intent(context, BeaconMonitoringService.class);
        intent.putExtra("reason", reason);
        if (event != null) {
            intent.putExtra("event_oid", event.getOid());
        }
        context.startService(intent);
    }

    /** True when the device can see beacons (Bluetooth LE) and the event has beacon triggers. */
    public static boolean enabledForEvent(Context context, Event event) {
        if (event == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        Cursor cursor = queryTriggers(event.getOid(), new String[] { "oid" });
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The event's beacon triggers ordered by name, or null when the event has no trigger table. */
    static Cursor queryTriggers(String eventOid, String[] columns) {
        try {
            return StorageManager.getInstance().getDatabaseQueryHelper().query(new DBContext.EventDb(eventOid), false,
                    "beacon_triggers", columns, null, null, null, null, "name", null);
        } catch (SQLiteException e) {
            CCLogger.warn(TAG, "queryTriggers", "Unable to read beacon triggers of " + eventOid + " - " + e.getMessage());
            return null;
        }
    }

    /** The region history, newest entry first (columns _id, region, entered, exited, notified). */
    static Cursor queryHistory(Context context) {
        return new HistoryDatabase(context).getReadableDatabase().query("region_history",
                new String[] { "_id", "region", "entered", "exited", "notified" }, null, null, null, null, "entered DESC");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String reason = intent != null ? intent.getStringExtra("reason") : null;
        final String eventOid = intent != null ? intent.getStringExtra("event_oid") : null;
        if (DEBUG) CCLogger.log(TAG, "onStartCommand", "reason = " + reason + ", event = " + eventOid);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    monitor(eventOid);
                } catch (RuntimeException e) {
                    CCLogger.error(TAG, "monitor", "Beacon monitoring failed.", e);
                } finally {
                    stopSelf(startId);
                }
            }
        }, TAG).start();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void monitor(String eventOid) {
        Set<String> inRange = BeaconScanner.beaconsInRange();
        long now = System.currentTimeMillis();

        // region oid -> beacon id, for the regions active now
        Map<String, String> activeRegions = new HashMap<>();
        // region oid -> notify_when, name and url of its trigger
        Map<String, String[]> notices = new HashMap<>();
        if (eventOid != null) {
            Cursor cursor = queryTriggers(eventOid, new String[] { "oid", "start_at", "end_at", "beacon_id_uuid", "beacon_id_major", "beacon_id_minor",
                    "notify_when", "name", "url" });
            try {
                while (cursor != null && cursor.moveToNext()) {
                    if (isActive(cursor.getString(1), cursor.getString(2), now)) {
                        activeRegions.put(cursor.getString(0), cursor.getString(3) + ":" + cursor.getInt(4) + ":" + cursor.getInt(5));
                        notices.put(cursor.getString(0), new String[] { cursor.getString(6), cursor.getString(7), cursor.getString(8) });
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        SQLiteDatabase db = new HistoryDatabase(this).getWritableDatabase();

        // Close the open entries of regions that are no longer seen.
        Cursor open = db.query("region_history", new String[] { "_id", "region" }, "exited IS NULL", null, null, null, null);
        try {
            while (open.moveToNext()) {
                String beaconId = activeRegions.get(open.getString(1));
                if (beaconId == null || !inRange.contains(beaconId)) {
                    ContentValues values = new ContentValues(1);
                    values.put("exited", now);
                    showNotice(eventOid, notices.get(open.getString(1)), "exit", values, now);
                    db.update("region_history", values, "_id = ?", new String[] { String.valueOf(open.getLong(0)) });
                } else {
                    activeRegions.remove(open.getString(1));
                }
            }
        } finally {
            open.close();
        }

        // Open entries for regions newly seen.
        for (Map.Entry<String, String> region : activeRegions.entrySet()) {
            if (inRange.contains(region.getValue())) {
                ContentValues values = new ContentValues(2);
                values.put("region", region.getKey());
                values.put("entered", now);
                showNotice(eventOid, notices.get(region.getKey()), "enter", values, now);
                db.insert("region_history", null, values);
            }
        }
        db.close();

        if (DEBUG) CCLogger.log(TAG, "monitor", activeRegions.size() + " active regions, " + inRange.size() + " beacons in range");
    }

    /** Shows the trigger's notice when its notify_when is the move, and puts the time into the history values. */
    private void showNotice(String eventOid, String[] trigger, String move, ContentValues values, long now) {
        if (trigger != null && move.equals(trigger[0])) {
            Bundle data = new Bundle();
            data.putString("event_oid", eventOid);
            data.putString("message", trigger[1]);
            data.putString("nx_url", trigger[2]);
            new ShowPushNotificationAsync(this).execute(data);
            values.put("notified", now);
        }
    }

    /** start_at/end_at are UTC "yyyy-MM-dd HH:mm:ss" (or with a T); a missing bound is open. */
    private static boolean isActive(String startAt, String endAt, long now) {
        Date start = parse(startAt);
        Date end = parse(endAt);
        return (start == null || start.getTime() <= now) && (end == null || now <= end.getTime());
    }

    private static Date parse(String value) {
        if (value == null || value.length() < 19) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value.substring(0, 19).replace('T', ' '));
        } catch (ParseException e) {
            return null;
        }
    }

    /** beacons.db: the region history kept on the device. */
    static class HistoryDatabase extends SQLiteOpenHelper {
        HistoryDatabase(Context context) {
            super(context.getApplicationContext(), "beacons.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE region_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, region TEXT NOT NULL, "
                    + "entered INTEGER, exited INTEGER, notified INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
