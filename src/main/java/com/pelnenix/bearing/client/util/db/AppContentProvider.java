/*
 * Serves the events table of the app database read-only: uriMatcher sorts an incoming Uri into the
 * list case or the one-event case, query runs it through DatabaseQueryHelper on the APP database
 * and sets the Uri as the cursor's notification Uri, and getEventsUri and getEventUri build Uris
 * that match. Writes through the provider change nothing.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Event;

/**
 * Read-only provider over the app database's events table: content://&lt;authority&gt;/events
 * lists the events, content://&lt;authority&gt;/events/&lt;oid&gt; is one event. Event rows notify both
 * URIs when they are saved or deleted.
 */
public class AppContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.pelnenix.appGOz5rjFBqK.app.provider";

    private static final int EVENTS = 1;
    private static final int EVENT_OID = 2;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "events", EVENTS);
        // The * wildcard matches one segment of any text, so events/abc is EVENT_OID while
        // events/a/b matches nothing.
        uriMatcher.addURI(AUTHORITY, "events/*", EVENT_OID);
    }

    public static Uri getEventsUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("events").build();
    }

    public static Uri getEventUri(Event event) {
        return getEventUri(event.getOid());
    }

    public static Uri getEventUri(String eventOid) {
        // String.valueOf makes a null oid the segment "null" instead of throwing.
        return getEventsUri().buildUpon().appendPath(String.valueOf(eventOid)).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case EVENTS:
                cursor = helper.query(DBContextType.APP, "events", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case EVENT_OID:
                // The oid test comes first and the caller's selection is bracketed, so its own OR
                // cannot reach other events; e.g. "a = ? OR b = ?" becomes "oid = ? AND (a = ? OR
                // b = ?)".
                String where = "oid = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                // The oid fills args[0] for the first placeholder and the caller's args follow in
                // order, e.g. {x, y} becomes {oid, x, y}.
                String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
                args[0] = uri.getLastPathSegment();
                if (selectionArgs != null) {
                    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                }
                cursor = helper.query(DBContextType.APP, "events", projection, where, args, null, null, sortOrder);
                break;
            default:
                // Unmatched Uris give a null cursor, as does a missing database inside the helper.
                return null;
        }
        if (cursor != null) {
            // Observers of the cursor hear notifications sent for this Uri.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case EVENTS:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY + ".events";
            case EVENT_OID:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY + ".events";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Events are written through the Event model, not through the provider.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
