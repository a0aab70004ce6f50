/*
 * Covers the event directory against the in-process hub: pull-to-refresh showing a renamed event,
 * signing in and out from the account drawer, the once-a-minute user refresh that removes a
 * preview event whose rights were withdrawn, the notification and Play services checks at start,
 * and confirmation links lacking a token or an event. Tests change hub records and app state that
 * outlive them, so the records' first values are kept and put back after each test along with the
 * user's cached state.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A2 (refresh, the 60 s user refresh), A6 (the account drawer) and A11 (Play services and push checks) on the event directory. */
@RunWith(RobolectricTestRunner.class)
public class EventDirectoryControllerTest {

    /**
     * Hub records are live maps in the hub store, so changes made through these fields are what
     * the app gets on its next request.
     */
    private final Map<String, Object> garden = eventRecord("evt-garden-2026");
    private final Map<String, Object> cleo = AppTestSupport.hub().store().getUserByLogin("cleo@example.com");
    /**
     * Values as they were when the test instance was built, which restore puts back after each
     * test.
     */
    private final Object[] saved = {garden.get("name"), cleo.get("is_admin"), cleo.get("preview_event_oids")};

    /** StorageManager keeps the app database of an earlier test open; this test starts on its own files. */
    @Before
    public void openThisTestsDatabase() {
        StorageManager.getInstance().closeAppDatabase();
        // Reloaded after the database closes, so the user's state comes from this test's files.
        User.getInstance().reload();
    }

    @After
    public void restore() {
        synchronized (AppTestSupport.hub().store()) {
            garden.put("name", saved[0]);
            cleo.put("is_admin", saved[1]);
            cleo.put("preview_event_oids", saved[2]);
        }
        // A token and profile left by a sign-in, or a gms.status set by the push test, would
        // otherwise change how a later test starts.
        User.getInstance().clearAppAccessToken();
        User.getInstance().clearCachedProfile(null);
        System.clearProperty("gms.status");
    }

    @Test
    public void pullToRefreshShowsTheHubsChangedEvent() throws Exception {
        EventDirectoryController directory = AppTestSupport.startApp();
        synchronized (AppTestSupport.hub().store()) {
            garden.put("name", "Garden & Landscape Expo 2026");
        }
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) directory.findViewById(R.id.event_directory_refresh);
        // SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
        // private mListener field and calls onRefresh, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();

        assertTrue(AppTestSupport.waitFor(() -> directoryTexts(directory).contains("Garden & Landscape Expo 2026"), 10000));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void signedInFromTheDrawerTheUserIsShownAndRefreshedEveryMinuteAndWithdrawnPreviewEventsGo() {
        EventDirectoryController first = AppTestSupport.startApp();
        assertEquals("Sign in\n", openDrawer(first));
        first.findViewById(R.id.account_sign_in_out).performClick();
        AuthenticationController signIn = (AuthenticationController) AppTestSupport.launchStartedActivity();
        ((EditText) signIn.findViewById(R.id.auth_email)).setText("cleo@example.com");
        ((EditText) signIn.findViewById(R.id.auth_password)).setText("preview!");
        ((Button) signIn.findViewById(R.id.auth_sign_in)).performClick();
        assertTrue(AppTestSupport.waitFor(() -> User.getInstance().isAuthenticatedAsAppUser(), 10000));

        // A new directory instance is started after sign-in, so its drawer is built for the
        // signed-in user.
        EventDirectoryController directory = AppTestSupport.startApp();
        assertEquals("Cleo Marsh\nSign out\n", openDrawer(directory));
        directory.closeDrawer();
        assertTrue(AppTestSupport.waitFor(() -> directoryTexts(directory).contains("Regional Health Forum"), 10000));
        assertTrue(AppTestSupport.clickEvent(directory, "Regional Health Forum")); // a downloaded preview event
        File database = new File(DatabaseHelper.getEventDBFullPathForOid("evt-health-2026"));
        // Choosing the preview event downloads it; the test waits up to 30 s for its database
        // file.
        assertTrue(AppTestSupport.waitFor(database::exists, 30000));

        synchronized (AppTestSupport.hub().store()) { // the hub withdraws Cleo's admin and preview rights
            cleo.put("is_admin", false);
            cleo.put("preview_event_oids", new ArrayList<>());
        }
        // Fetches counted before the minute passes, so a rise afterwards shows the periodic user
        // refresh ran.
        long fetched = userFetches();
        AppTestSupport.pump(1000);
        // After one second of pumping the preview event and its database are still there; they
        // must go only after 60 s of main-looper time.
        assertTrue(database.exists() && directoryTexts(directory).contains("Regional Health Forum"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertTrue(AppTestSupport.waitFor(() -> !directoryTexts(directory).contains("Regional Health Forum"), 10000));
        // Losing preview rights removes the downloaded database file, not only the directory row.
        assertFalse(database.exists());
        assertTrue(userFetches() > fetched);

        TextView account = (TextView) directory.findViewById(R.id.account_sign_in_out);
        openDrawer(directory);
        account.performClick();
        assertTrue(AppTestSupport.waitFor(() -> "Sign in".equals(account.getText().toString()), 10000));
        assertEquals("Sign in\n", openDrawer(directory));
        assertFalse(AuthenticationHelper.isAuthenticated());
    }

    @Test
    public void pushCheckAsksOnceForNotificationsAndMissingPlayServicesTurnPushOff() {
        Context context = ApplicationDelegate.getContext();
        AppTestSupport.startApp(); // the first start runs the startup task; later starts check at once
        assertFalse(StartupService.startupTaskNeeded());
        // Turned off after the first start, so it is the second start that must ask.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        EventDirectoryController directory = AppTestSupport.startApp();
        AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notifications are off", shadowOf(push).getTitle().toString());
        // The positive button must open the app's details page in system settings for this
        // package.
        push.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(directory).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + context.getPackageName()), settings.getData());

        AppTestSupport.startApp();
        assertSame(push, ShadowAlertDialog.getLatestAlertDialog()); // asked once only
        // Push stays on after this path; only the Play services failure below turns it off.
        assertTrue(new SnsPushProvider(context).isPushEnabled());

        // The process is ended before the next start so the status set above applies to a new run
        // of the app.
        System.setProperty("gms.status", "2"); // Play services need an update, in a new run of the app
        AppTestSupport.endProcess();
        AppTestSupport.startApp();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Play services error 2", shadowOf((AlertDialog) error).getMessage().toString());
        assertTrue(AppTestSupport.waitFor(() -> !new SnsPushProvider(context).isPushEnabled(), 5000)); // the push service turned push off
    }

    @Test
    public void anEmailConfirmationLinkNeedsTokenAndEventToGoToSignIn() {
        AppTestSupport.hub();
        // The first link has no event_oid and the second an empty token; each must leave the
        // directory open and start nothing.
        for (String link : Arrays.asList("nx://confirm?confirmation_token=confirm-cleo-7f3a", "nx://confirm?confirmation_token=&event_oid=evt-health-2026")) {
            EventDirectoryController directory = AppTestSupport.launch(EventDirectoryController.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertNull(link, shadowOf(directory).getNextStartedActivity());
            assertFalse(link, directory.isFinishing());
        }
    }

    /** Opens the account drawer, as a swipe from the screen's edge does; returns the texts it shows. */
    private static String openDrawer(EventDirectoryController directory) {
        // The sign-in/out row's parent is the drawer view and that view's parent the DrawerLayout;
        // opening without animation makes the texts readable at once.
        View drawer = (View) directory.findViewById(R.id.account_sign_in_out).getParent();
        ((DrawerLayout) drawer.getParent()).openDrawer(drawer, false);
        return AppTestSupport.viewTexts(drawer);
    }

    private static long userFetches() {
        // Hub requests recorded for fetching the user; tests compare counts before and after the
        // minute passes.
        return AppTestSupport.hubRequests("GET /v3/user ");
    }

    private static String directoryTexts(EventDirectoryController directory) {
        return AppTestSupport.viewTexts(AppTestSupport.directoryList(directory));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> eventRecord(String oid) {
        // The store keeps each event under an "event" key; the cast is unchecked because the
        // parsed maps are untyped.
        return (Map<String, Object>) AppTestSupport.hub().store().getEvent(oid).get("event");
    }
}
