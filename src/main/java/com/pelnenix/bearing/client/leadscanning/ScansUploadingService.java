/*
 * Runs on the IntentService worker thread and handles one start request at a time. Each request
 * checks sign-in and network, then walks every downloaded event and reads that event's
 * not-yet-uploaded scan rows in primary-key order. It posts the rows one by one, and each success
 * writes the uploaded flag and any returned person fields back to the same row. When at least one
 * row of an event changed, observers of that event's scans list URI are told once.
 */
package com.pelnenix.bearing.client.leadscanning;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the lead scans not yet uploaded, of every downloaded event, to the hub:
 * POST {hub}/v3/events/{event}/leads?access_token=.. with {"lead": {"oid", "raw_code", "scanned_at",
 * "notes"}}. The answer's "lead" object may name the person (first_name, last_name,
 * organization_name, email); the scan row takes those and is marked uploaded.
 */
public class ScansUploadingService extends IntentService {

    private static final String TAG = ScansUploadingService.class.getSimpleName();
    /**
     * Intent extra key; the reason it carries is used only in the skip log line.
     */
    private static final String EXTRA_REASON = "reason";

    public ScansUploadingService() {
        super(TAG);
    }

    public static void startService(Context context, String reason) {
        Intent intent = new Intent(context, ScansUploadingService.class);
        intent.putExtra(EXTRA_REASON, reason);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can arrive null, so the reason then stays null and is logged as "null".
        String reason = (intent != null) ? intent.getStringExtra(EXTRA_REASON) : null;
        // Returns before any database work, so every pending row stays unflagged and is picked up
        // by a later start.
        if (!AuthenticationHelper.isAuthenticated() || !NetworkAvailabilityCheck.isNetworkAvailable()) {
            CCLogger.log(TAG, "onHandleIntent", "not uploading scans (" + reason + "): signed out or offline");
            return;
        }
        for (Event event : Event.getDownloadedEvents()) {
            uploadScansOfEvent(event);
        }
    }

    private void uploadScansOfEvent(Event event) {
        SQLiteDatabase db = StorageManager.getInstance().getEventDatabase(event.getOid());
        // An event without an open database is skipped without logging.
        if (db == null) {
            return;
        }
        int uploaded = 0;
        Cursor cursor = null;
        try {
            // NULL is matched as well as 0 because rows that were never flagged hold no value.
            // Ordering by pk sends the oldest scans first.
            cursor = db.query("scans", new String[]{"pk", "oid", "raw_code", "scanned_at", "notes"},
                    "is_uploaded IS NULL OR is_uploaded = ?", new String[]{"0"}, null, null, "pk ASC");
            while (cursor.moveToNext()) {
                // A failed row does not stop the loop; it stays unflagged and is retried on the
                // next run.
                if (uploadScan(db, event.getOid(), cursor)) {
                    uploaded++;
                }
            }
        } catch (SQLiteException e) {
            // A read error ends this event's pass only. Rows already flagged keep their flag and
            // still count toward the notification below.
            CCLogger.warn(TAG, "uploadScansOfEvent", "cannot read scans of " + event.getOid() + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (uploaded > 0) {
            getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "scans").build(), null);
        }
    }

    private boolean uploadScan(SQLiteDatabase db, String eventOid, Cursor cursor) {
        // Column indexes follow the projection order: 0 pk, 1 oid, 2 raw_code, 3 scanned_at, 4
        // notes.
        long pk = cursor.getLong(0);
        JSONObject body = new JSONObject();
        try {
            JSONObject lead = new JSONObject();
            lead.put("oid", cursor.getString(1));
            lead.put("raw_code", cursor.getString(2));
            lead.put("scanned_at", cursor.getString(3));
            // With org.json, putting a null value removes the key, so a scan without notes is sent
            // without a "notes" field.
            lead.put("notes", cursor.getString(4));
            body.put("lead", lead);
        } catch (JSONException e) {
            // The scan counts as not uploaded and the row is left untouched.
            return false;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.getBaseUrl());
        builder.appendPath("v3").appendPath("events").appendPath(eventOid).appendPath("leads");
        // The access token travels as a query parameter of the leads URL.
        builder.appendAccessToken();
        // Blocks the worker thread until the hub answers, so scans go out strictly one after
        // another.
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(builder.toString(), body);
        // A missing result, a transport error or any status of 300 or more fails the row. For
        // example, 201 passes, while 304 and 401 fail.
        if (result == null || result.getError() != null || result.getStatusCode() >= 300) {
            CCLogger.warn(TAG, "uploadScan", "upload failed for scan " + pk);
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("is_uploaded", 1);
        // A reply without a body, or whose body is not a JSON object, leaves only the uploaded
        // flag to write.
        Object answer = (result.getResult() != null) ? result.getResult().getObject() : null;
        JSONObject lead = (answer instanceof JSONObject) ? ((JSONObject) answer).optJSONObject("lead") : null;
        if (lead != null) {
            for (String column : new String[]{"first_name", "last_name", "organization_name", "email"}) {
                // isNull is true for both absent keys and JSON null, so a field the hub left out
                // keeps its stored value instead of being blanked.
                if (!lead.isNull(column)) {
                    values.put(column, lead.optString(column));
                }
            }
        }
        // The write holds the shared event-database mutex, so it is serialised with other writers
        // that lock the same object.
        synchronized (StorageManager.getMutexObject(DBContext.DBContextType.EVENT)) {
            db.update("scans", values, "pk = ?", new String[]{String.valueOf(pk)});
        }
        return true;
    }
}
