/*
 * Checks the progress shown during the app's first start. The first test launches the directory
 * screen as a launcher would and records, for every SPLASH_TASK_PROGRESS broadcast, the
 * broadcast's progress and message next to what the progress dialog shows right after, until the
 * directory fragment replaces the dialog. The second test feeds unpack percentages to the
 * bundled-event unpack delegate and checks the overall progress it publishes for the database
 * phase and then the asset phase.
 */
package com.pelnenix.bearing.client.startup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job A1's launch details: StartupService's SPLASH_TASK_* broadcasts drive the directory's progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartupServiceTest {

    /** StorageManager keeps the app database of an earlier test open; this test starts on its own files. */
    @Before
    public void openThisTestsDatabase() {
        // Closing the database and reloading the user makes both come from this test's files.
        StorageManager.getInstance().closeAppDatabase();
        User.getInstance().reload();
    }

    @Test
    public void firstStartShowsTheStartupProgressUntilTheTaskFinishes() {
        // Called before the launch so the hub is up when startup runs; its result is not needed.
        AppTestSupport.hub();
        // The intent a home-screen launcher sends, so the directory takes its normal first-start
        // path.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EventDirectoryController directory = AppTestSupport.launch(EventDirectoryController.class, launcher);
        FragmentManager fm = directory.getSupportFragmentManager();
        // Until startup finishes, the progress dialog fragment is shown and no center fragment
        // exists.
        assertTrue(fm.findFragmentByTag("progressDialogTag") instanceof EventDirectoryController.ProgressDialogFragment);
        assertNull(fm.findFragmentByTag("centerFragment"));

        // Registered after the screen's own receiver, so each entry shows the dialog after the screen handled the broadcast.
        List<Object[]> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.pelnenix.SPLASH_TASK_PROGRESS");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry holds the broadcast's progress (-1 when missing) and message, then
                // the dialog's progress and message as the screen left them.
                ProgressDialog dialog = (ProgressDialog) ((DialogFragment) fm.findFragmentByTag("progressDialogTag")).getDialog();
                seen.add(new Object[]{intent.getIntExtra("progress", -1), intent.getStringExtra("message"), dialog.getProgress(), shadowOf(dialog).getMessage().toString()});
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        broadcasts.registerReceiver(receiver, filter);
        // Unregistered in finally so a timeout does not leave the receiver active for later tests.
        try {
            // Up to 30 seconds, since the first start unpacks bundled events.
            assertTrue(AppTestSupport.waitFor(() -> fm.findFragmentByTag("centerFragment") instanceof EventDirectoryFragment, 30000));
        } finally {
            broadcasts.unregisterReceiver(receiver);
        }
        // The dialog fragment is gone once the directory fragment is shown.
        assertNull(fm.findFragmentByTag("progressDialogTag"));

        for (Object[] s : seen) {
            int progress = (Integer) s[0];
            // Every broadcast keeps progress within 0 to 100.
            assertTrue("progress " + progress, progress >= 0 && progress <= 100);
            if (s[1] == null) {
                assertEquals(progress, s[2]); // the bar follows a progress-only broadcast
            }
        }
        // The first-run unpack ends where the app database phase starts: 60 of the 85 points.
        Object[] last = seen.get(seen.size() - 1);
        // The last broadcast sets 71 while the dialog still shows the unpack message.
        assertEquals(71, last[0]);
        assertEquals("Unpacking events…", last[3]);
    }

    @Test
    public void bundledEventUnpackProgressFillsTheEventsSliceDatabaseHalfThenAssetHalf() {
        List<Integer> published = new ArrayList<>();
        // Collects each published value in order.
        StartupService.PublishUnpackedProgressDelegate publisher = new StartupService.PublishUnpackedProgressDelegate() {
            @Override
            public void publishUnpackProgress(int progress) {
                published.add(progress);
            }
        };
        // The expected list fits a 40-point slice from 24, split in two halves of 20: database 50%
        // is 24 + 10 = 34 and 100% is 44; after setUsingAssets(true), assets 33% is 44 + 6.6,
        // rounded to 51, and 100% is 64.
        BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(publisher, 40, 24);
        delegate.processDidUpdateToPercentComplete(null, 50);
        delegate.processDidUpdateToPercentComplete(null, 100);
        // Later percentages count within the asset half, after the database half.
        delegate.setUsingAssets(true);
        delegate.processDidUpdateToPercentComplete(null, 33);
        delegate.processDidUpdateToPercentComplete(null, 100);

        assertEquals(Arrays.asList(34, 44, 51, 64), published);
    }
}
