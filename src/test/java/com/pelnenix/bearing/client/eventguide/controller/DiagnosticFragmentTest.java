/*
 * Checks the diagnostic tools screen: which rows it lists for each environment and power-user
 * flag, and what tapping its rows does. The signed-in tests go through the real guide and hub and
 * detect network effects by polling counts of hub requests. The row-list test builds the list
 * model directly for each combination. Teardown stops sync, forgets the user and deletes the crash
 * report file, because the sync client and the crash reporter are singletons that outlive a test.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.GuideDriver;
import com.pelnenix.util.CrashReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.pelnenix.AppTestSupport.hubRequests;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job B5: the diagnostic tools (nx://debug) list their rows, and each row does what it names. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticFragmentTest {

    /**
     * The production rows expected in the environment test read "No crash report available", which
     * holds only while no report file is left behind here.
     */
    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
        CrashReporter.getInstance().getCrashReportFile().delete();
    }

    /**
     * Matches the row whose text starts with the title and then a newline, so the title line
     * matches but not a later subtitle line; the position also serves as the item id.
     */
    private static void click(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppTestSupport.viewTexts(row).startsWith(title + "\n")) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void anAdminsRowsShowTheVersionSendTheCrashReportRedownloadAndStopSync() throws Exception {
        // Cleo is an admin of the app: she sees the admin tools.
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "cleo@example.com", "preview!");
        // A thread of the app crashes: the handler installed at the start keeps a report.
        Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); });
        crash.start();
        // Joining waits until the thread has died and its uncaught exception has been handled, so
        // the crash report exists before the screen is opened.
        crash.join();
        Navigator.getInstance().openUrl("nx://debug", guide);
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof DiagnosticFragment, 5000));
        ListView list = ((DiagnosticFragment) EventCompassTest.center(guide)).getListView();
        // Each row contributes its texts one per line: section headers, titles and subtitles such
        // as the version number.
        assertEquals("App info\nVersion\n1.0.0\nSend crash report\nAdmin tools\nDownload the event database again\nQuery the database\n",
                AppTestSupport.viewTexts(list));

        click(list, "Version");
        assertEquals("Version 1.0.0 (production)", ShadowToast.getTextOfLatestToast());

        click(list, "Send crash report");
        // The crash report row starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));

        // Baseline taken before the tap, so the wait proves a new download request rather than the
        // one made when the event was entered.
        long downloads = hubRequests("GET /downloads/evt-harbor-2026/database.zip");
        click(list, "Download the event database again");
        assertTrue(AppTestSupport.waitFor(() -> hubRequests("GET /downloads/evt-harbor-2026/database.zip") > downloads, 10000));
        // The big sync's end restarts the sync, so it ends before the sync is stopped.
        assertTrue(AppTestSupport.waitFor(() -> !SynchronizationClient.getInstance().isBigSyncing(), 30000));

        // The additional tools' spinner stops and restarts the sync with the hub.
        Navigator.getInstance().openUrl("nx://debugSmartNetworking", guide);
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof DebugSmartNetworkingFragment, 5000));
        Spinner spinner = GuideDriver.find(EventCompassTest.center(guide).getView(), Spinner.class, null);
        // Selecting the second entry stops the sync; selecting the first entry later starts it
        // again.
        spinner.setSelection(1);
        AppTestSupport.pump(500);
        assertEquals(0xFF000000, ((TextView) spinner.getChildAt(0)).getCurrentTextColor());
        // A pass already under way may still finish its requests.
        long settled;
        // Samples the aggregate count two seconds apart until two samples agree, so requests from
        // a pass already in flight are included before the baseline is fixed.
        do {
            settled = hubRequests("GET /v3/sync/evt-harbor-2026/aggregate");
            AppTestSupport.pump(2000);
        } while (settled != hubRequests("GET /v3/sync/evt-harbor-2026/aggregate"));
        long syncs = settled;
        // Moves the main looper's clock ahead two minutes so that any scheduled sync would run;
        // the count must not change while sync is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS);
        AppTestSupport.pump(1000);
        assertEquals(syncs, hubRequests("GET /v3/sync/evt-harbor-2026/aggregate"));
        spinner.setSelection(0);
        assertTrue(AppTestSupport.waitFor(() -> hubRequests("GET /v3/sync/evt-harbor-2026/aggregate") > syncs, 10000));
    }

    @Test
    public void rowsDependOnTheEnvironmentAndOnPowerUsers() {
        AppTestSupport.hub();
        String production = rows(false, "production");
        assertEquals("App info|Version|No crash report available|", production);
        // Each expectation builds on the previous one; a null title shows as "-", which marks a
        // separator between sections.
        assertEquals(production + "-|Admin tools|Download the event database again|Query the database|", rows(true, "production"));
        assertEquals(rows(true, "production") + "Feature flags|-|Debug tools|Crash the app|Game settings|Additional tools|-|Other|Image cropper|", rows(true, "qa"));
        // Development lists every section even without power-user rights, while qa without them
        // lists only what production does.
        assertEquals(rows(true, "qa"), rows(false, "development"));
        assertEquals(production, rows(false, "qa"));
    }

    /**
     * Flattens the model's items into their titles, each followed by '|', writing "-" for a null
     * title.
     */
    private static String rows(boolean powerUser, String environment) {
        StringBuilder titles = new StringBuilder();
        for (DiagnosticToolsListModel.DiagnosticToolsListItem item : new DiagnosticToolsListModel(RuntimeEnvironment.getApplication(), powerUser, environment)) {
            titles.append(item.getTitle() == null ? "-" : item.getTitle()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void aFlagSwitchedOffOnTheFlagsScreenTurnsItsFeatureOff() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        try {
            Navigator.getInstance().openUrl("nx://debugFeatureFlags", guide);
            assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof DebugFeatureFlagsFragment, 5000));
            View flags = EventCompassTest.center(guide).getView();
            // The flag switches act only once the override switch is on; the finally block
            // restores the flag and turns overriding off so later tests see the default flags.
            GuideDriver.find(flags, Switch.class, "Override feature flags").performClick();
            Switch sessionPage = GuideDriver.find(flags, Switch.class, "session_detail_refresh");
            assertTrue(sessionPage.isChecked());
            sessionPage.performClick();
            assertFalse(ApplicationSettings.isFeatureEnabled("session_detail_refresh"));

            // A session now opens on the generic detail page.
            Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=act-cranes", guide);
            // With the flag off, a session url lands on the generic DetailFragment instead of the
            // session page.
            assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof DetailFragment, 5000));
        } finally {
            DebugApplicationSettings.overrideFeatureFlag("session_detail_refresh", true);
            DebugApplicationSettings.setOverrideFlags(false);
        }
    }
}
