/*
 * Drives one attendee through the access rules for locked content in a Robolectric run of the app.
 * The test enters an event, reads the access controller's answers for three urls, opens a locked
 * url, accepts the sign-in dialog, signs in, accepts the join dialog, then checks the hub's
 * attendee record and that every answer has become PROCEED_TO_CONTENT. The entered event, the
 * signed-in user and the hub's store outlive the test, so tearDown undoes each of them.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.content.DialogInterface;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.controller.MyNotesListFragment;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigator.LockedContentService;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.GuideDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.*;

/** Job B2: locked content asks to sign in, then to join the attendee list, which registers at the hub. */
@RunWith(RobolectricTestRunner.class)
public class AccessHandlerTest {

    /**
     * Event oid the registration at the hub must carry; tearDown uses it to remove only this
     * test's attendee record.
     */
    private static final String GARDEN = "evt-garden-2026";

    @After
    public void tearDown() {
        // Leaving the event and then forgetting the user for it puts the next test back where this
        // one started.
        EventCompassTest.leaveEvent();
        SyncTestSupport.forgetUser(GARDEN);
        // The list is edited while holding the store's monitor, the lock taken around store
        // changes elsewhere in these tests, so the removal is not interleaved with them.
        synchronized (AppTestSupport.hub().store()) {
            // Only the usr-cleo record at this event is removed; other users' or events' attendee
            // records stay.
            AppTestSupport.hub().store().list("attendees").removeIf(a -> "usr-cleo".equals(a.get("user_oid")) && GARDEN.equals(a.get("event_oid")));
        }
    }

    /** The access table's answers for the locked item, an open item and the attendee list. */
    private static String actions(GuideActivity guide) {
        // A new controller for each call, so the answers reflect the current sign-in and attendee
        // state.
        NavigationAccessController access = new NavigationAccessController();
        // The notes and map items are looked up in the local model by url, the attendee list gets
        // a null item, and the three answers are joined with single spaces, the form the
        // assertions compare.
        return access.getAuthenticationAction("nx://notes", guide, LaunchItem.findFirstByField(LaunchItem.class, "url", "nx://notes"))
                + " " + access.getAuthenticationAction("nx://map", guide, LaunchItem.findFirstByField(LaunchItem.class, "url", "nx://map"))
                + " " + access.getAuthenticationAction("nx://attendees", guide, null);
    }

    /**
     * Waits up to five seconds for the access_dialog whose text starts with the title, presses its
     * positive button, then pumps 300 ms so the click's follow-up runs before the test goes on;
     * the title doubles as the failure message.
     */
    private static void accept(GuideActivity guide, String title) {
        assertTrue(title, AppTestSupport.waitFor(() -> GuideDriver.dialog(guide, "access_dialog") != null && AppTestSupport.viewTexts(
                GuideDriver.dialog(guide, "access_dialog").getWindow().getDecorView()).startsWith(title), 5000));
        GuideDriver.dialog(guide, "access_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.pump(300);
    }

    @Test
    public void lockedContentNeedsSignInAndTheAttendeeListWhichRegistersAtTheHub() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Garden & Landscape Expo");
        // Before sign-in, notes demand a login, the map is open and the attendee list offers
        // optional registration.
        assertEquals("MUST_LOGIN_TO_PROCEED PROCEED_TO_CONTENT OPTIONALLY_REGISTER_TO_PROCEED", actions(guide));

        // The url alone is looked up by the guide's bound LockedContentService (unbound, it throws).
        assertTrue(((LockedContentService.LockedContentVerifier) guide).isLocked("nx://notes"));
        // false: the navigation is held back for the access dialog rather than carried out.
        assertFalse(Navigator.getInstance().openUrl("nx://notes", guide));
        accept(guide, "Sign in required");
        GuideDriver.cover(guide, false);
        // Sign-in happens on the activity the sign-in step started, not on the guide.
        GuideDriver.signIn(AppTestSupport.launchStartedActivity(), "cleo@example.com", "preview!");
        GuideDriver.cover(guide, true);
        // Signed in but not yet on the attendee list, notes now demand registration; the other two
        // answers are unchanged.
        assertEquals("MUST_REGISTER_TO_PROCEED PROCEED_TO_CONTENT OPTIONALLY_REGISTER_TO_PROCEED", actions(guide));

        // Back in the guide, the pending navigation asks to join the attendee list.
        accept(guide, "Join the attendee list");
        // Accepting the join dialog lets the held navigation finish, so the guide's center becomes
        // the notes list, within ten seconds.
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MyNotesListFragment, 10000));
        Map<String, Object> registration = AppTestSupport.hub().store().find("attendees", "user_oid", "usr-cleo");
        // Both fields in one string, so a failure shows them together: the record must be for this
        // event and public.
        assertEquals(GARDEN + " true", registration.get("event_oid") + " " + registration.get("is_public"));
        assertTrue(NavigationAccessController.isUserOnAttendeeList());
        // Once on the attendee list, all three urls proceed.
        assertEquals("PROCEED_TO_CONTENT PROCEED_TO_CONTENT PROCEED_TO_CONTENT", actions(guide));
    }
}
