package com.pelnenix.bearing.client.eventguide.detail;

import android.app.AlertDialog;
import android.view.View;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job D1: the generic detail page (the session page switched off on the debug page): bookmark and
 * schedule a part of a session through the subsession dialog, and send message gated by the
 * attendee list.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

    @After
    public void tearDown() {
        DebugApplicationSettings.overrideFeatureFlag("session_detail_refresh", true);
        DebugApplicationSettings.setOverrideFlags(false);
        EventCompassTest.leaveEvent();
    }

    /** A part of the workshop, as the event's editors add them. */
    private static void addPart(String oid, String name, int hour) {
        Session workshop = SyncObject.findFirstByOid(Session.class, "act-workshop");
        Session part = new Session();
        part.setOid(oid);
        part.setName(name);
        part.setParentSessionOid("act-workshop");
        part.setLocationOid(workshop.getLocationOid());
        part.setStartDatetime(new Date(workshop.getStartDatetime().getTime() + hour * 3600000L));
        part.setEndDatetime(new Date(workshop.getStartDatetime().getTime() + (hour + 1) * 3600000L));
        part.save();
    }

    private static View open(GuideActivity guide, String url, int viewId) {
        Navigator.getInstance().openUrl(url, guide);
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof DetailFragment
                && EventCompassTest.center(guide).getView() != null && String.valueOf(EventCompassTest.center(guide).getArguments()).contains(url.substring(url.lastIndexOf('=') + 1)), 5000));
        return EventCompassTest.center(guide).getView().findViewById(viewId);
    }

    /** Clicks the view; the subsession dialog opens and the user picks the item (0 full session, 1 this part). */
    private static String clickAndChoose(View view, int item) {
        view.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = String.valueOf(shadowOf(dialog).getTitle());
        shadowOf(dialog).clickOnItem(item);
        AppTestSupport.pump(200);
        return title;
    }

    private static boolean bookmarked(String oid) {
        return SyncObject.findFirstByCriteria(Bookmark.class, "entity_table_name = ? AND entity_record_oid = ?", new String[]{"activities", oid}) != null;
    }

    @Test
    public void partOfASessionIsBookmarkedAndScheduledThroughTheSubsessionDialogAndMessagesNeedTheAttendeeList() {
        // Cleo is signed in but not on the Harbor attendee list.
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "cleo@example.com", "preview!");
        addPart("act-workshop-data", "Part 1: cleaning AIS data", 0);
        addPart("act-workshop-model", "Part 2: the forecast model", 1);
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("session_detail_refresh", false);

        View bookmark = open(guide, "nx://detail?tableName=activities&oid=act-workshop-data", R.id.detail_bookmark);
        View page = EventCompassTest.center(guide).getView();
        assertTrue(AppTestSupport.viewTexts(page).contains("Part 1: cleaning AIS data"));

        // Bookmark: the full session marks the workshop and both parts.
        assertEquals("Bookmark", clickAndChoose(bookmark, 0));
        assertTrue(bookmarked("act-workshop") && bookmarked("act-workshop-data") && bookmarked("act-workshop-model"));
        assertTrue(bookmark.isSelected());
        // Removing it for this part only leaves the others.
        clickAndChoose(bookmark, 1);
        assertFalse(bookmarked("act-workshop-data"));
        assertTrue(bookmarked("act-workshop") && bookmarked("act-workshop-model"));

        // Schedule: this part only, then the full session off again.
        View add = page.findViewById(R.id.detail_add_schedule);
        View remove = page.findViewById(R.id.detail_remove_schedule);
        clickAndChoose(add, 1);
        assertTrue(ScheduleItem.isScheduleItem("act-workshop-data"));
        assertFalse(ScheduleItem.isScheduleItem("act-workshop") || ScheduleItem.isScheduleItem("act-workshop-model"));
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals(View.GONE, add.getVisibility());
        clickAndChoose(remove, 0);
        assertFalse(ScheduleItem.isScheduleItem("act-workshop-data"));
        assertEquals(View.VISIBLE, add.getVisibility());

        // An attendee's page: the message button tells Cleo to join the attendee list first.
        View message = open(guide, "nx://detail?tableName=attendees&oid=att-harbor-maja", R.id.detail_send_message);
        assertTrue(AppTestSupport.viewTexts(EventCompassTest.center(guide).getView()).contains("Maja Koski"));
        message.performClick();
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.messaging_not_on_attendee_list), ShadowToast.getTextOfLatestToast());
    }
}
