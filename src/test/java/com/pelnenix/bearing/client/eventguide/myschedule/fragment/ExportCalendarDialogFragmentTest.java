/*
 * Checks that exporting my schedule to the device calendar first asks for calendar-write
 * permission and writes events only after it is granted. A small ContentProvider registered under
 * the calendar authority offers one calendar and records every event inserted into it. The test
 * reaches my schedule through the shared schedule helpers, taps the export action, confirms the
 * dialog, and checks that nothing is written until the permission callback arrives. It then reads
 * the first recorded event's fields.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.EVENT;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.open;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job E6: my schedule exported to the device calendar once calendar writing is allowed. */
@RunWith(RobolectricTestRunner.class)
public class ExportCalendarDialogFragmentTest {

    /** The device's calendar: one writable calendar; keeps the events written to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static so the test can read what the app inserted through its own ContentResolver; it
         * lasts across tests, so leave() empties it.
         */
        static final List<ContentValues> written = new ArrayList<>();

        @Override
        public boolean onCreate() { return true; }

        /**
         * Ignores the URI, projection and selection: every query answers with a single row whose
         * _ID is 7, which is why the exported event must carry calendar id 7.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor calendars = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            calendars.addRow(new Object[]{7L});
            return calendars;
        }

        /**
         * Records the values and returns the URI with the running count appended, so the first
         * insert yields ".../1" and the second ".../2".
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            written.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(written.size()));
        }

        /**
         * The type, delete and update calls are not needed by the export, so they return null or
         * report zero rows.
         */
        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Clears the static list so a later test does not see events from this one.
     */
    @After
    public void leave() {
        EventCompassTest.leaveEvent();
        DeviceCalendar.written.clear();
    }

    @Test
    public void exportingAsksForCalendarWritingThenCopiesMyScheduleToTheCalendar() {
        // Must happen before the export so that calendar queries and inserts reach DeviceCalendar
        // and not Robolectric's default resolver.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        GuideActivity guide = EventCompassTest.enterEventSignedIn(EVENT, "ada@example.com", "harbor123");
        page(open(guide, "nx://mySchedule"), 1);
        // The export item may be added to the options menu only after loading, so the test waits
        // until it exists and is visible.
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(guide).getOptionsMenu() != null
                && shadowOf(guide).getOptionsMenu().findItem(R.id.action_export) != null
                && shadowOf(guide).getOptionsMenu().findItem(R.id.action_export).isVisible(), 10000));

        shadowOf(guide).clickMenuItem(R.id.action_export);
        AppTestSupport.pump(300);
        // The dialog is found by the tag it is shown under; its positive button starts the export.
        DialogFragment dialog = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag("export_calendar_dialog");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the click time to run before the permission request is inspected.
        AppTestSupport.pump(300);
        // Confirms the request asked for exactly WRITE_CALENDAR and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CALENDAR}, shadowOf(guide).getLastRequestedPermission().requestedPermissions);
        // While the permission is still pending, no event may have reached the calendar.
        assertTrue(DeviceCalendar.written.isEmpty());

        // Grants the permission before the callback so that any permission check made during the
        // export succeeds.
        shadowOf(guide.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Delivers the result the system would send, with request code 35 and a single GRANTED
        // entry.
        guide.onRequestPermissionsResult(35, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The toast reports how many events were written; with one scheduled item it reads "1 item
        // added".
        assertTrue(AppTestSupport.waitFor(() -> "1 item added to your calendar".equals(ShadowToast.getTextOfLatestToast()), 10000));
        ContentValues lunch = DeviceCalendar.written.get(0);
        assertEquals("Lunch with Portline", lunch.getAsString(CalendarContract.Events.TITLE));
        // Matches the _ID that DeviceCalendar.query returns.
        assertEquals(7L, (long) lunch.getAsLong(CalendarContract.Events.CALENDAR_ID));
        // 12:30 in Stockholm (summer time) is 10:30 UTC.
        assertEquals(1778581800000L, (long) lunch.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals("Portline booth B12", lunch.getAsString(CalendarContract.Events.EVENT_LOCATION));
    }
}
