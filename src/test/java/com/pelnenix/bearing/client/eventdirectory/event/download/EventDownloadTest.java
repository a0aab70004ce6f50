/*
 * Checks event download from the directory. Choosing an event must show a progress dialog whose
 * value moves between 0 and 100, mark the event downloaded, fill its own database and hand over to
 * the splash screen. A bad database URL must instead show an error with the HTTP status and leave
 * nothing on disk. The download service's prepare step must broadcast failure for an unknown event
 * and success for a hub event. Databases an earlier test holds open are closed first, and the
 * cached hub record is dropped afterwards.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job A3: downloading an event from the directory; the failure path; EventDownloadService's prepare. */
@RunWith(RobolectricTestRunner.class)
public class EventDownloadTest {

    private static final String GARDEN = "evt-garden-2026";
    private static final String NAME = "Garden & Landscape Expo";

    /** StorageManager keeps the databases of an earlier test open; this test starts on its own files. */
    @Before
    public void openThisTestsDatabases() {
        StorageManager.getInstance().closeAppDatabase();
        // Closed too, because every test here downloads or prepares this same event.
        StorageManager.getInstance().closeEventDatabase(GARDEN);
        User.getInstance().reload();
    }

    @After
    public void forgetHubRecord() {
        // The bad-URL test edits the cached record's database_url in place, so the entry must not
        // reach the next test.
        EventCache.getInstance().removeEventFromCache(GARDEN);
    }

    @Test
    public void choosingAnEventShowsProgressDownloadsItsDatabaseAndOpensIt() {
        EventDirectoryController directory = AppTestSupport.startApp();
        assertTrue(AppTestSupport.clickEvent(directory, NAME));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        // The message names the chosen event and ends in a single ellipsis character, not three
        // dots.
        assertEquals("Downloading " + NAME + "…", shadowOf((AlertDialog) dialog).getMessage().toString());
        List<Integer> progress = new ArrayList<>();
        // Progress is sampled on every poll until the dialog closes, for up to a minute.
        assertTrue(AppTestSupport.waitFor(() -> {
            progress.add(((ProgressDialog) dialog).getProgress());
            return !dialog.isShowing();
        }, 60000));
        // At least one sample strictly between 0 and 100 shows progress was reported during the
        // download, not only at its ends; the samples are printed if this fails.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 100));

        assertTrue(SyncObject.findFirstByOid(Event.class, GARDEN).isDownloaded());
        // Both tables must be non-empty in the downloaded database, read straight from its file.
        assertTrue(rowCount("launch_items") > 0 && rowCount("activities") > 0);
        Intent started = shadowOf(directory).getNextStartedActivity();
        assertEquals(SplashController.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aDownloadFromABadUrlReportsItsError() throws Exception {
        EventDirectoryController directory = AppTestSupport.startApp();
        // The cached record is pointed at a path the hub has no file for, so the download gets
        // HTTP 404.
        EventCache.getInstance().getEvent(GARDEN).put("database_url", AppTestSupport.hub().getBaseUrl() + "/downloads/evt-nowhere/database.zip");
        assertTrue(AppTestSupport.clickEvent(directory, NAME));

        // A ProgressDialog is also an AlertDialog, so it is excluded to wait for the error dialog
        // that replaces it.
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 60000));
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("Failed downloading event: " + NAME) && message.contains("HTTP 404"));
        assertFalse(SyncObject.findFirstByOid(Event.class, GARDEN).isDownloaded());
        // A failed download must leave no database file behind as well as no downloaded flag.
        assertFalse(new File(DatabaseHelper.getEventDBFullPathForOid(GARDEN)).exists());
        assertNull(shadowOf(directory).getNextStartedActivity());
    }

    @Test
    public void preparingAnEventReportsFailureForAnUnknownEventAndSuccessForAHubEvent() {
        // Makes sure the hub is running before the service asks it for events.
        AppTestSupport.hub();
        Context context = ApplicationDelegate.getContext();
        List<String> outcomes = new ArrayList<>();
        IntentFilter filter = new IntentFilter(EventDownloadService.Broadcast.EventDownloadPrepareSuccess);
        filter.addAction(EventDownloadService.Broadcast.EventDownloadPrepareFailed);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                outcomes.add(intent.getAction() + " " + intent.getStringExtra(EventDownloadService.Extra.EventOid));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        try {
            // True for both requests, so the result only shows that preparing began; the outcome
            // arrives as a broadcast naming the event oid.
            assertTrue(EventDownloadService.preparingEvent(context, "evt-unknown"));
            assertTrue(EventDownloadService.preparingEvent(context, GARDEN));
            // Up to 90 s for both broadcasts; the order checked below expects the unknown event's
            // failure first.
            assertTrue(AppTestSupport.waitFor(() -> outcomes.size() == 2, 90000));
        } finally {
            // Unregistered in finally so a timeout does not leave the receiver registered for
            // later tests.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }

        assertEquals(EventDownloadService.Broadcast.EventDownloadPrepareFailed + " evt-unknown", outcomes.get(0));
        assertEquals(EventDownloadService.Broadcast.EventDownloadPrepareSuccess + " " + GARDEN, outcomes.get(1));
        assertTrue(SyncObject.findFirstByOid(Event.class, GARDEN).isDownloaded());
        assertTrue(rowCount("activities") > 0);
    }

    private static long rowCount(String table) {
        // Opens the event's database file read-only and directly, apart from the app's own
        // handles; the table name is joined into the query, so only fixed names are passed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseHelper.getEventDBFullPathForOid(GARDEN), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor cursor = db.rawQuery("SELECT count(*) FROM " + table, null);
            cursor.moveToFirst();
            long count = cursor.getLong(0);
            cursor.close();
            return count;
        } finally {
            db.close();
        }
    }
}
