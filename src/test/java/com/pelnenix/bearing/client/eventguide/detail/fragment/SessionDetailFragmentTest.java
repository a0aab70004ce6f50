/*
 * Three Robolectric tests of the session detail page, each opened through a Navigator URL by
 * openSession. The first sets act-cranes to be running now and seeds an asset and another user's
 * hub rating. It then rates, checks in, bookmarks and adds the session, and reads the results from
 * the hub store, the /activities/extras request count and the local database. The second gives a
 * workshop a part and checks that bookmarking through the list dialog stores both. The third
 * follows the single link span in a description. tearDown removes the act-cranes ratings from the
 * hub store before leaving the event.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.NXLink;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.GuideDriver;
import com.pelnenix.view.ExpandableTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import hub.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job D2: the session page of a session going on now: rating (and the refetch while the hub's
 * average has not moved), check-in with its first-time confirmation, bookmark, add, photos,
 * documents, presenters and description; the hub and the database hold what the user did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class SessionDetailFragmentTest {
    /**
     * Event oid used for the hub rows and ratings seeded below.
     */
    private static final String EVENT = "evt-harbor-2026";

    @After
    public void tearDown() {
        // Deletes every rating of act-cranes from the hub store, both the seeded one for usr-ben
        // and any the rating dialog sent, so the store does not keep them.
        AppTestSupport.hub().store().list("ratings").removeIf(r -> "act-cranes".equals(r.get("entity_record_oid")));
        EventCompassTest.leaveEvent();
    }

    /**
     * Waits up to 5 s for a SessionDetailFragment whose main title view exists, then returns that
     * fragment.
     */
    static Fragment openSession(GuideActivity guide, String oid) {
        Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=" + oid, guide);
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof SessionDetailFragment
                && guide.findViewById(R.id.view_session_detail_main_title) != null, 5000));
        return EventCompassTest.center(guide);
    }

    private static String text(Fragment page) {
        return AppTestSupport.viewTexts(page.getView());
    }

    /**
     * Running count of hub requests to /activities/extras; the test compares two readings rather
     * than the absolute value.
     */
    private static long extrasRequests() {
        return AppTestSupport.hubRequests("/activities/extras");
    }

    /**
     * Waits up to 2 s for a fragment with this tag in the page's child fragment manager and
     * returns the AlertDialog it shows. A fragment that is not a DialogFragment, or a dialog of
     * another type, ends in a ClassCastException.
     */
    private static AlertDialog dialog(Fragment page, String tag) {
        assertTrue(AppTestSupport.waitFor(() -> page.getChildFragmentManager().findFragmentByTag(tag) != null, 2000));
        return (AlertDialog) ((DialogFragment) page.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void ratingCheckInBookmarkAndScheduleReachTheHubAndTheDatabase() {
        // The speaker's slides, added by the event's editors.
        AppTestSupport.hub().changeRow(EVENT, "assets", Json.map("oid", "ast-cranes-slides", "entity_table_name", "activities",
                "entity_record_oid", "act-cranes", "asset_type", "pdf", "caption", "Slides: securing the cranes", "asset_path", "documents/ast-cranes-slides.pdf",
                "asset_url", AppTestSupport.hub().getBaseUrl() + "/documents/" + EVENT + "/ast-cranes-slides.pdf"));
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        // The session is going on now, and Ben rated it 4 stars already.
        Session cranes = SyncObject.findFirstByOid(Session.class, "act-cranes");
        // Start 5 minutes (300000 ms) ago and end 55 minutes ahead, a one-hour slot around the
        // present; save writes the change to the local database.
        cranes.setStartDatetime(new Date(System.currentTimeMillis() - 5 * 60000L));
        cranes.setEndDatetime(new Date(System.currentTimeMillis() + 55 * 60000L));
        cranes.save();
        // Ben's 4-star rating in the hub store makes the page's first average 4, and Ada's later 4
        // leaves it at 4.
        AppTestSupport.hub().store().add("ratings", Json.map("oid", "rtg-ben-cranes", "event_oid", EVENT, "user_oid", "usr-ben",
                "entity_table_name", "activities", "entity_record_oid", "act-cranes", "rating", 4L));

        Fragment page = openSession(guide, "act-cranes");
        // The page has loaded the hub's figures once it shows both an average of 4 and zero
        // check-ins, so the texts below are read only after that.
        assertTrue(AppTestSupport.waitFor(() -> text(page).contains("Average rating: 4") && text(page).contains("0 check-ins"), 5000));
        String shown = text(page);
        for (String expected : new String[]{"Securing the cranes", "Security", "S1", "The Loft", "Tomás Ruiz", "Threat models for connected port equipment."}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
        // The fragment's root view is itself the RecyclerView; the photos grid is looked up inside
        // it and must get at least one child within 3 s.
        RecyclerView photos = (RecyclerView) page.getView();
        assertTrue(AppTestSupport.waitFor(() -> ((android.view.ViewGroup) photos.findViewById(R.id.photos_grid_layout)).getChildCount() > 0, 3000));

        // The slides open in the device's PDF viewer once downloaded.
        View slides = page.getView().findViewById(R.id.view_session_detail_docs_row_title);
        // Climbs from the document title to the list item view whose parent is the RecyclerView,
        // and clicks that view.
        while (!(slides.getParent() instanceof RecyclerView)) {
            slides = (View) slides.getParent();
        }
        slides.performClick();
        // Each poll takes the next recorded activity start off the queue, so starts that are not a
        // PDF viewer are dropped, and the wait ends on the first intent with type application/pdf.
        assertTrue(AppTestSupport.waitFor(() -> {
            Intent viewer = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return viewer != null && "application/pdf".equals(viewer.getType());
        }, 5000));

        // Rating 4 stars: the hub's average stays 4, so the page asks once more after the first answer.
        long before = extrasRequests();
        ((View) page.getView().findViewById(R.id.view_session_detail_main_ratingbar).getParent()).performClick();
        // The rating dialog is a child fragment tagged rating_alert_dialog; the tap above went to
        // the rating bar's parent, not to the bar.
        AlertDialog rating = dialog(page, "rating_alert_dialog");
        ((RatingBar) rating.findViewById(R.id.view_session_detail_main_ratingbar_dialog)).setRating(4);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Worked count: with before = N, the rating answer and the one refetch bring the count to
        // N + 2. The wait accepts N + 2 or more, and the 500 ms pump followed by the exact check
        // then rules out a third request.
        assertTrue(AppTestSupport.waitFor(() -> extrasRequests() >= before + 2, 5000));
        AppTestSupport.pump(500);
        assertEquals(before + 2, extrasRequests());
        // The hub store now holds Ada's rating as the Long 4L, and the local RatingManager reports
        // the same 4 as an int.
        List<Map<String, Object>> hubRatings = AppTestSupport.hub().store().findAll("ratings", "user_oid", "usr-ada");
        assertEquals(4L, hubRatings.get(0).get("rating"));
        assertEquals(4, new RatingManager("activities", "act-cranes").getRating());

        // Check-in: the first time asks to confirm; the hub holds the check-in.
        TextView checkin = (TextView) page.getView().findViewById(R.id.view_session_detail_main_checkin_button);
        checkin.performClick();
        // The first check-in opens a confirmation dialog tagged alertDialog, and its positive
        // button sends the check-in.
        dialog(page, "alertDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a hub check-in of act-cranes by usr-ada, among any others for that session.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.hub().store().findAll("checkins", "entity_record_oid", "act-cranes").stream()
                .anyMatch(c -> "usr-ada".equals(c.get("user_oid"))), 5000));
        // The label goes from 0 check-ins to the singular 1 check-in, and the button is disabled
        // afterwards.
        assertEquals("1 check-in", checkin.getText().toString());
        assertFalse(checkin.isEnabled());

        // Bookmark and add to the schedule from the button bar.
        page.getView().findViewById(R.id.view_session_detail_buttonbar_bookmark).performClick();
        page.getView().findViewById(R.id.view_session_detail_buttonbar_add).performClick();
        // Waits for the schedule entry, then checks for the bookmark row in the local database,
        // then waits for both button labels.
        assertTrue(AppTestSupport.waitFor(() -> ScheduleItem.isScheduleItem("act-cranes"), 3000));
        assertNotNull(SyncObject.findFirstByCriteria(Bookmark.class, "entity_record_oid = ?", new String[]{"act-cranes"}));
        assertTrue(AppTestSupport.waitFor(() -> text(page).contains("Bookmarked") && text(page).contains("Added"), 3000));
    }

    @Test
    public void theFullSessionOfAWorkshopWithAPartIsBookmarked() {
        // Not signed in here, unlike the first test.
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        // The workshop has no parent (an empty one), and the event's editors add a part to it.
        Session workshop = SyncObject.findFirstByOid(Session.class, "act-workshop");
        // The workshop is saved with an empty parent oid, and the new part points its parent oid
        // at the workshop, with the workshop's start and end.
        workshop.setParentSessionOid("");
        workshop.save();
        Session part = new Session();
        part.setOid("act-workshop-data");
        part.setName("Part 1: cleaning AIS data");
        part.setParentSessionOid("act-workshop");
        part.setStartDatetime(workshop.getStartDatetime());
        part.setEndDatetime(workshop.getEndDatetime());
        part.save();

        Fragment page = openSession(guide, "act-workshop");
        page.getView().findViewById(R.id.view_session_detail_buttonbar_bookmark).performClick();
        // The bookmark tap shows an AlertDialog with a list, and item 0 is taken; the assertion
        // below ties that choice to bookmarking the workshop together with its part.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Exactly two bookmarks across the workshop and its part are required, so a bookmark on
        // one alone leaves the size at 1.
        assertTrue("the workshop and its part are bookmarked", AppTestSupport.waitFor(() -> SyncObject.findByCriteria(Bookmark.class,
                "entity_record_oid IN ('act-workshop', 'act-workshop-data')").size() == 2, 3000));
    }

    @Test
    public void aLinkInTheDescriptionOpensItsPage() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        Fragment page = openSession(guide, "act-routing");
        // Finds the ExpandableTextView in the page through GuideDriver and reads its inner
        // TextView, whose text is a Spanned.
        TextView description = GuideDriver.find(page.getView(), ExpandableTextView.class, null).getTextView();
        Spanned text = (Spanned) description.getText();
        // In the shown text, the linked words are framed by U+200B zero-width spaces.
        assertEquals("A tour of the graph models behind terminal routing, after the \u200Bopening keynote\u200B.", text.toString());
        NXLink[] links = text.getSpans(0, text.length(), NXLink.class);
        // Exactly one NXLink span covers the whole text; calling its onClick directly takes the
        // place of a tap.
        assertEquals(1, links.length);
        links[0].onClick(description);
        // The centre fragment must change from page to a fragment that shows the keynote's title.
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) != page
                && text(EventCompassTest.center(guide)).contains("Opening keynote: Data on the water"), 5000));
    }
}
