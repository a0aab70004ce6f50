/*
 * Exports the user's schedule to the device calendar once the calendar write permission is
 * granted. onPermissionGranted starts a background task that calls export, which finds a calendar
 * the app may write to and inserts one calendar event per schedule row. The count that export
 * returns drives the toast shown on the main thread. The active event and the application context
 * are captured when the delegate is constructed.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.TimeZone;

/**
 * Once calendar writing is allowed, copies every item of the user's schedule into the first
 * writable calendar of the device and tells how many were exported.
 */
public class WriteCalendarPermissionDelegate extends PermissionDelegate {
    private static final String TAG = WriteCalendarPermissionDelegate.class.getSimpleName();

    private final Context appContext;
    private final Event event;

    public WriteCalendarPermissionDelegate(Context context, String permission, int backgroundColor) {
        super(context, permission);
        // The application context outlives the screen, so the toast in onPostExecute still has a
        // valid context after the screen closes.
        this.appContext = context.getApplicationContext();
        // The event is fixed at construction; a later change of the active event does not affect
        // this export.
        this.event = ActiveEventHelper.getActiveEvent(context);
    }

    @Override
    public void onPermissionGranted() {
        // The provider queries and inserts run on a background thread; only the toast runs on the
        // main thread.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return export();
            }

            @Override
            protected void onPostExecute(Integer count) {
                // A negative count means there was no calendar or no event; otherwise a plural
                // string is used, e.g. 3 gives the "3 items" form.
                String text = count < 0 ? appContext.getString(R.string.my_schedule_export_no_calendar)
                        : appContext.getResources().getQuantityString(R.plurals.my_schedule_export_done, count, count);
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * @return the number of items written, -1 when there is no writable calendar
     */
    int export() {
        ContentResolver resolver = appContext.getContentResolver();
        long calendarId = writableCalendarId(resolver);
        // A missing event also returns -1, so the user sees the same "no calendar" message.
        if (calendarId < 0 || event == null) {
            return -1;
        }
        // Stored schedule times are read as times in the event's zone, and the calendar entries
        // are tagged with that zone.
        TimeZone timeZone = TimeZone.getTimeZone(event.getTimeZone());
        int count = 0;
        // The columns are read by index below, in this order: 0 name, 1 start, 2 end, 3 location,
        // 4 notes. Rows are sorted by start.
        Cursor items = resolver.query(EventContentProvider.buildListUri(event, "my-schedule").build(),
                new String[]{"name", "start_datetime", "end_datetime", "location_name", "notes"}, null, null, "start_datetime");
        try {
            while (items != null && items.moveToNext()) {
                Date start = SyncDateHelper.getDate(items.getString(1), timeZone);
                Date end = SyncDateHelper.getDate(items.getString(2), timeZone);
                // Rows whose start cannot be read are skipped and not counted.
                if (start == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, items.getString(0));
                values.put(CalendarContract.Events.DTSTART, start.getTime());
                // A missing end gives a zero-length entry at the start time.
                values.put(CalendarContract.Events.DTEND, (end != null ? end : start).getTime());
                values.put(CalendarContract.Events.EVENT_LOCATION, items.getString(3));
                values.put(CalendarContract.Events.DESCRIPTION, items.getString(4));
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
                // Only inserts that return a URI are counted, so the toast reports rows actually
                // written.
                if (resolver.insert(CalendarContract.Events.CONTENT_URI, values) != null) {
                    count++;
                }
            }
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "export", "calendar export failed: " + e.getMessage());
        } finally {
            if (items != null) {
                items.close();
            }
        }
        return count;
    }

    private static long writableCalendarId(ContentResolver resolver) {
        Cursor calendars = null;
        try {
            // Matches calendars whose access level is at least contributor, the lowest level that
            // allows adding events.
            calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                    new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
            // The first matching row wins; with no match the result is -1.
            return calendars != null && calendars.moveToFirst() ? calendars.getLong(0) : -1;
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "writableCalendarId", "no calendar provider: " + e.getMessage());
            return -1;
        } finally {
            if (calendars != null) {
                calendars.close();
            }
        }
    }
}
