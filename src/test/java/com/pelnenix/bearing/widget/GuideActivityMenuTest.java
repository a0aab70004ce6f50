/*
 * Walks the event guide's side navigation after a signed-in entry. It drains the activities
 * already started, reads the drawer rows, then taps rows one at a time, checking which fragment or
 * screen each opens. It also checks that the bound messaging forwards a message from the user's
 * channel as a local broadcast, and that a long press on the last group reveals the diagnostic
 * tools. A second test only needs a guide without an active event to take a user-updated broadcast
 * without failing. The teardown leaves the event so tests don't share a selected event.
 */
package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.account.MyAccountController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.DiagnosticFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.MultilevelListFragment;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job B3: the side navigation's rows and the event guide's menu actions. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityMenuTest {

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    /** The screen the app started: its class, flags, and for the account screen its texts. */
    private static String started() {
        // Takes the oldest queued start that has not yet been read, so each call pairs with the
        // tap that came just before it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other screens are described by class name and intent flags; the account screen is
        // launched so its texts can be compared.
        if (!MyAccountController.class.getName().equals(intent.getComponent().getClassName())) {
            return intent.getComponent().getClassName() + " " + intent.getFlags();
        }
        Activity screen = AppTestSupport.launch(MyAccountController.class, intent);
        // The account screen fills in asynchronously; the wait lasts up to 5 seconds for its
        // loading text to go.
        AppTestSupport.waitFor(() -> !AppTestSupport.viewTexts(screen.getWindow().getDecorView()).contains("Loading"), 5000);
        return AppTestSupport.viewTexts(screen.getWindow().getDecorView());
    }

    @Test
    public void drawerRowsAndMenuActionsOpenTheirScreens() {
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        // Drains every start queued while entering and signing in, so later reads only see what
        // the taps start.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // With a null tap the helper returns every row's text followed by '|', in adapter order.
        String rows = GuideDriver.drawerRows(guide, null);
        assertTrue(rows, rows.startsWith("Harbor Tech Summit 2026|My items|Event Compass|My schedule|Messages|Contacts|Notes|Event guide|Schedule|"));

        // The event has messaging: from the start the guide's bound messaging listens on Ada's channel.
        List<String> received = new ArrayList<>();
        // Listens on the local broadcast the guide's messaging sends when a message arrives,
        // recording channel and message.
        LocalBroadcastManager.getInstance(guide).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("channel") + " " + intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.pelnenix.messageReceived"));
        // The channel name is built from the event id and the username, as the expected string
        // below shows.
        MessagingChannel.forUser("evt-harbor-2026", "ada.lindqvist").publish("Booth 12 at 3?");
        // The message must come through within 2 seconds, so the guide was already listening from
        // the start.
        assertTrue(AppTestSupport.waitFor(() -> received.contains("event-evt-harbor-2026-user-ada.lindqvist Booth 12 at 3?"), 2000));
        assertTrue(rows, rows.endsWith("|Settings|My badge|Sharing settings|Edit profile photo|Sign out|Back to all events|"));

        // A non-null result means the row was found and its click was handled.
        assertNotNull(GuideDriver.drawerRows(guide, "Speakers"));
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MultilevelListFragment, 5000));

        // This row opens the account screen with profile details, while showAccountSettings opens
        // it with account details.
        assertNotNull(GuideDriver.drawerRows(guide, "Sharing settings"));
        assertTrue(started().contains("Name: Ada Lindqvist\nJob title: Data Analyst\nOrganization: Nordsjö Shipping"));
        guide.showAccountSettings();
        assertTrue(started().contains("Email: ada@example.com\nUser name: ada.lindqvist"));

        assertNotNull(GuideDriver.drawerRows(guide, "My badge"));
        // The badge dialog fragment is added asynchronously, so the looper is run briefly before
        // the lookup.
        AppTestSupport.pump(300);
        assertNotNull(guide.getSupportFragmentManager().findFragmentByTag("myBadgeDialog"));

        // A long press on the settings header reveals the diagnostic tools.
        ExpandableListView drawer = GuideDriver.drawer(guide);
        // Converts the last group's packed position to its flat list position, which is what the
        // long-press listener receives.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, drawer.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(drawer.getExpandableListAdapter().getGroupCount() - 1)), 0);
        // The diagnostic row only exists after the long press, so a non-null result proves it was
        // revealed.
        assertNotNull(GuideDriver.drawerRows(guide, "Diagnostic tools"));
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof DiagnosticFragment, 5000));

        assertNotNull(GuideDriver.drawerRows(guide, "Back to all events"));
        // The directory is started with both flags, so it is brought back to the top rather than
        // stacked as a new copy.
        assertEquals(EventDirectoryController.class.getName() + " " + (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), started());
    }

    @Test
    public void aGuideWithNoActiveEventTakesAUserUpdate() {
        // Starting the app opens the directory, which leaves no selected event for the guide built
        // next.
        AppTestSupport.startApp(); // the directory clears the selected event
        GuideActivity guide = Robolectric.buildActivity(EventGuideController.class).setup().get();
        assertNull(guide.getActiveEvent());
        // The test passes if the broadcast and the looper run that follows raise nothing while the
        // guide has no active event.
        LocalBroadcastManager.getInstance(guide).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        AppTestSupport.pump(300);
    }
}
