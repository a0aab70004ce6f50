/*
 * Checks that photos, notes, check-ins and likes from a signed-in user reach the in-process hub
 * and appear again in the event compass, the notes list, the gallery and the attendee page. Its
 * static helpers are also used by the other guide tests: signing in through the real login screen,
 * entering an event from app start, finding the center fragment and querying the hub's store. Both
 * tests begin by entering the event signed in. Teardown stops sync and forgets the user, because
 * both would otherwise carry over into the next test.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDetailFragment;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.GuideDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job F1 with F3's note and photo: what the user shares reaches the hub and comes back in the compass and notes. */
@RunWith(RobolectricTestRunner.class)
public class EventCompassTest {

    /** Signs in on the app's sign-in screen, as the user does. */
    public static void signIn(Activity from, String email, String password) {
        // Opens the login screen; the driver fills the form on the activity that screen started,
        // and the wait fails the test if authentication has not happened within ten seconds.
        AuthenticationHelper.redirectToLoginPage(from);
        GuideDriver.signIn(AppTestSupport.launchStartedActivity(), email, password);
        assertTrue(AppTestSupport.waitFor(AuthenticationHelper::isAuthenticated, 10000));
    }

    /** From the start: signs in on the event directory, then chooses the event and enters it. */
    public static GuideActivity enterEventSignedIn(String eventName, String email, String password) {
        // A one-element array, so the polling lambda below can replace the current activity each
        // time a new one is launched.
        Activity[] current = {AppTestSupport.startApp()};
        signIn(current[0], email, password);
        // The event is clicked on the directory activity, which is still the current one after
        // sign-in returns.
        assertTrue(AppTestSupport.clickEvent(current[0], eventName));
        assertTrue(AppTestSupport.waitFor(() -> {
            // Each poll launches the next started activity, if there is one, and keeps the latest;
            // polling ends once the guide is reached, with up to a minute for the download.
            Activity next = AppTestSupport.launchStartedActivity();
            current[0] = next != null ? next : current[0];
            return current[0] instanceof GuideActivity;
        }, 60000));
        // Gives the guide time to attach its first fragments before callers inspect them.
        AppTestSupport.pump(1500);
        return (GuideActivity) current[0];
    }

    /**
     * The guide's main content fragment, registered under the "centerFragment" tag; null until one
     * is added.
     */
    public static Fragment center(GuideActivity guide) {
        return guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    /**
     * All rows of a hub table whose field equals the value.
     */
    static List<Map<String, Object>> hubList(String name, String field, Object value) {
        return AppTestSupport.hub().store().findAll(name, field, value);
    }

    /**
     * Waits up to ten seconds for a like button, then returns the first one found in the view
     * tree.
     */
    private static Button openCompassAtFirstLikeablePost(GuideActivity guide) {
        Navigator.getInstance().openUrl("nx://eventCompass", guide);
        assertTrue(AppTestSupport.waitFor(() -> guide.findViewById(R.id.cc_social_feed_like_button) != null, 10000));
        return (Button) guide.findViewById(R.id.cc_social_feed_like_button);
    }

    /** Leaves no signed-in user or running sync behind (both are singletons that outlive the test). */
    public static void leaveEvent() {
        SynchronizationClient.getInstance().stopSync();
        SyncTestSupport.forgetUser("evt-harbor-2026");
    }

    @After
    public void tearDown() {
        leaveEvent();
    }

    @Test
    public void sharedPhotoAndNoteReachTheHubAndComeBackInTheCompassAndNotes() throws Exception {
        GuideActivity guide = enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");

        // A photo taken with the session page's photo button (the test is the camera: it writes the file).
        Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=act-keynote", guide);
        // The wait's result is ignored; if the button never appears, the click below fails on a
        // null view.
        AppTestSupport.waitFor(() -> guide.findViewById(R.id.view_session_detail_buttonbar_photo) != null, 5000);
        guide.findViewById(R.id.view_session_detail_buttonbar_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(guide).getNextStartedActivityForResult();
        // The camera intent names the file the app expects. Writing a decodable 320 by 240 JPEG
        // there before returning RESULT_OK gives the app a real image to upload.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(guide).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        // A note on the session, shared as the note editor does.
        SharedItem note = new SharedItem();
        note.setEntityTableName("activities");
        note.setEntityOid("act-keynote");
        note.setShareType(CompassItem.ShareType.NOTE);
        note.setMessage("Ask about fuel savings");
        new SocialSharingHandler().share(note);

        // The photo counts as uploaded only once the hub marks one of the user's photo records as
        // finished, within 20 seconds.
        assertTrue(AppTestSupport.waitFor(() -> hubList("photos", "user_oid", "usr-ada").stream()
                .anyMatch(p -> "finished".equals(p.get("status"))), 20000));
        Map<String, Object> hubNote = hubList("notes", "user_oid", "usr-ada").get(0);
        assertEquals("Ask about fuel savings", hubNote.get("message"));
        // The local item must be found under the oid the hub assigned, which shows the local row
        // took the hub's response.
        assertNotNull("the note keeps the hub's oid", CompassItem.findFirstByOid(CompassItem.class, (String) hubNote.get("oid")));

        // The compass: the photo post with the unread badge; liked at the hub.
        Button like = openCompassAtFirstLikeablePost(guide);
        String feed = AppTestSupport.viewTexts(guide.getWindow().getDecorView());
        assertTrue(feed, feed.contains("Ada Lindqvist") && feed.contains("Taken at Opening keynote: Data on the water"));
        // The badge must show exactly the local count of unread notifications, which is at least
        // two at this point.
        int unread = Notification.NotificationState.UNREAD.getCount();
        assertTrue(unread >= 2);
        assertEquals(String.valueOf(unread), ((TextView) guide.findViewById(R.id.notifications_badge_count)).getText().toString());
        like.performClick();
        assertTrue(AppTestSupport.waitFor(() -> hubList("likes", "user_oid", "usr-ada").size() == 1, 5000));
        // The button's text shows the new count once the hub has recorded the like.
        assertEquals("1 like", like.getText().toString());

        // "My Compass" holds the user's own posts: the liked photo.
        ((TabHost) center(guide).getView().findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Tab 0 holds "My Compass"; the wait needs both its child fragment and the liked post's
        // text.
        assertTrue(AppTestSupport.waitFor(() -> center(guide).getChildFragmentManager().findFragmentByTag("My Compass") != null
                && AppTestSupport.viewTexts(guide.getWindow().getDecorView()).contains("1 like"), 5000));

        // The photo opens the gallery; the poster's avatar opens the attendee.
        guide.findViewById(R.id.cc_social_feed_photo).performClick();
        AppTestSupport.waitFor(() -> center(guide) instanceof GalleryDetailFragment, 3000);
        // The wait's result is ignored so that this assertion can print the actual fragment on
        // failure; the attendee check below works the same way.
        assertTrue(String.valueOf(center(guide)), center(guide) instanceof GalleryDetailFragment);
        guide.onBackPressed();
        AppTestSupport.waitFor(() -> guide.findViewById(R.id.cc_social_feed_attendee_thumbnail) != null, 10000);
        guide.findViewById(R.id.cc_social_feed_attendee_thumbnail).performClick();
        AppTestSupport.waitFor(() -> center(guide) instanceof DetailFragment, 3000);
        // The attendee's local oid is looked up by ident and must appear in the opened detail
        // page's arguments.
        String attendeeOid = Attendee.findFirstByField(Attendee.class, "ident", "ada.lindqvist").getOid();
        assertTrue(String.valueOf(center(guide).getArguments()), String.valueOf(center(guide).getArguments()).contains(attendeeOid));

        Navigator.getInstance().openUrl("nx://notes", guide);
        // A fixed pause, not a wait: the note must be rendered within 1.5 seconds.
        AppTestSupport.pump(1500);
        String notes = AppTestSupport.viewTexts(guide.getWindow().getDecorView());
        assertTrue(notes, notes.contains("Ask about fuel savings"));
    }

    @Test
    public void likeCountFollowsTheHub() throws Exception {
        GuideActivity guide = enterEventSignedIn("Harbor Tech Summit 2026", "ben@example.com", "booth42");
        SharedItem checkin = new SharedItem();
        checkin.setEntityTableName("activities");
        checkin.setEntityOid("act-routing");
        checkin.setShareType(CompassItem.ShareType.CHECKIN);
        checkin.setMessage("Front row");
        new SocialSharingHandler().share(checkin);
        // The check-in gives the feed a likeable post; the wait's result is not checked.
        AppTestSupport.waitFor(() -> !hubList("checkins", "user_oid", "usr-ben").isEmpty(), 5000);

        Button like = openCompassAtFirstLikeablePost(guide);
        like.performClick();
        assertTrue(AppTestSupport.waitFor(() -> hubList("likes", "user_oid", "usr-ben").size() == 1, 5000));
        // A second click removes the like: the user's like rows at the hub must become empty and
        // the label must go back to "Like".
        like.performClick();
        assertTrue(AppTestSupport.waitFor(() -> hubList("likes", "user_oid", "usr-ben").isEmpty(), 5000));
        AppTestSupport.pump(300);
        assertEquals("Like", like.getText().toString());
    }
}
