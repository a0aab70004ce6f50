/*
 * Covers a signed-in user scanning a badge from the leads list. The Scan action starts a scanner
 * activity, which is answered with a canned result. The new row first shows the pending note; once
 * uploaded, it shows the person's name and company in place of the raw code. The hub's store must
 * hold exactly one lead with that code, and a tap on the row must start the survey activity for a
 * result. signOut clears the access token after each test.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job C5: lead scans: the scanner, pending then uploaded, the lead survey (the post-scan dialog: PostScanDialogFragmentTest). */
@RunWith(RobolectricTestRunner.class)
public class LeadScanningFragmentTest {

    @After
    public void signOut() {
        // Clears the stored access token so the next test starts signed out.
        AuthenticationHelper.clearAccessToken();
    }

    /** The scanner screen the app opened, answered by the device scanner with the code. */
    public static Activity scan(String code) {
        // The scanner is the activity the guide started, and it must itself have asked for
        // ACTION_SCAN. Its result is fed back with the code under the "scanResult" extra, and
        // idling the main looper delivers it before returning.
        Activity scanner = AppTestSupport.launchStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(QRScanController.ACTION_SCAN, request.intent.getAction());
        shadowOf(scanner).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("scanResult", code));
        shadowOf(Looper.getMainLooper()).idle();
        return scanner;
    }

    /** Runs the main looper (not the started services) until the condition holds. */
    private static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about 5 s in all, idling only the main looper;
        // the final call gives the result after the last try.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.call();
    }

    @Test
    public void scannedLeadIsUploadedAndOpensTheLeadSurvey() throws Exception {
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ben@example.com", "booth42");
        Navigator.getInstance().openUrl("nx://leadsList", guide);
        AppTestSupport.pump(500);
        ListView list = (ListView) guide.findViewById(android.R.id.list);
        // Taken before scanning so that exactly one new row can be expected after the upload.
        int before = list.getCount();

        // "Scan" opens the scanner; the badge code comes back as a pending scan.
        shadowOf(guide).getOptionsMenu().findItem(R.id.action_scan).getActionView().performClick();
        Activity scanner = scan("ct-maja");
        // The scanner finishes itself once it has received the result.
        assertTrue(scanner.isFinishing());
        assertTrue(idleUntil(() -> AppTestSupport.viewTexts(list).contains("ct-maja")));
        String pending = AppTestSupport.viewTexts(list);
        assertTrue(pending, pending.contains(guide.getString(com.pelnenix.bearing.R.string.scan_upload_pending_help_text)));

        // ScansUploadingService uploads it; the hub names the person and the row shows it uploaded.
        String uploadedNote = guide.getString(com.pelnenix.bearing.R.string.scan_uploaded_help_text);
        // The upload is awaited with waitFor rather than idleUntil, because idleUntil's loop runs
        // only the main looper.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.viewTexts(list).contains(uploadedNote), 10000));
        assertEquals(before + 1, list.getCount());
        String rows = AppTestSupport.viewTexts(list);
        // Once the hub has resolved the code to a person, the raw code must no longer appear in
        // any row.
        assertTrue(rows, rows.contains("Maja Koski") && rows.contains("Baltic Terminals") && !rows.contains("ct-maja"));
        assertEquals(1, AppTestSupport.hub().store().findAll("leads", "raw_code", "ct-maja").size());

        // A tap launches the lead retrieval survey.
        int row = 0;
        while (!AppTestSupport.viewTexts(list.getAdapter().getView(row, null, list)).contains("Maja Koski")) row++;
        // The row was located by building views from the adapter; the click passes the position as
        // the id as well.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(AppTestSupport.waitFor(() -> {
            // peek leaves the started intent in place, so repeated polls keep seeing the same
            // request.
            ShadowActivity.IntentForResult survey = shadowOf(guide).peekNextStartedActivityForResult();
            return survey != null && PollingSDKActivity.class.getName().equals(survey.intent.getComponent().getClassName());
        }, 10000));
    }
}
