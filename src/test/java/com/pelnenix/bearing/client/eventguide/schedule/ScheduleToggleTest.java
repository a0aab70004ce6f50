/*
 * Drives the schedule screen through the toggle button on a session's row, once signed in and once
 * signed out. For each step it checks the button's selected state, the local ScheduleItem record,
 * the hub's schedule_items rows and the latest toast. Helpers shared with ScheduleFragmentTest
 * open the tabs, pick a page and a day, and wait for rows. The @After step leaves the event and
 * empties the hub's schedule_items, so every test starts with no schedule entries.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.view.View;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.EVENT;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.open;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.page;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.pager;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.showDay;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.toggleOf;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job E3: a session added to or removed from the schedule with its row's button. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleToggleTest {

    /**
     * Rows of the hub's schedule_items table whose activity_oid is act-routing; the list is empty
     * once the session is removed or after signOut clears the table.
     */
    private static List<Map<String, Object>> atHub() {
        return AppTestSupport.hub().store().findAll("schedule_items", "activity_oid", "act-routing");
    }

    @After
    public void signOut() {
        EventCompassTest.leaveEvent();
        // Clearing the hub list keeps a row added by one test from making atHub() non-empty at the
        // start of a later test.
        AppTestSupport.hub().store().list("schedule_items").clear();
    }

    @Test
    public void aSessionAddedFromItsRowIsUnderMyScheduleAndAtTheHubUntilRemoved() {
        GuideActivity guide = EventCompassTest.enterEventSignedIn(EVENT, "ada@example.com", "harbor123");
        ScheduleTabsFragment tabs = open(guide, "nx://activities");
        ScheduleFragment full = page(tabs, 0);
        showDay(full, 0);
        // Rows load asynchronously, so the row's toggle is looked up only after its row shows.
        assertTrue(waitForRows(full, "Routing containers", true));
        View add = toggleOf(full, "Routing containers");
        assertFalse(add.isSelected());
        add.performClick();
        assertTrue(add.isSelected());

        // Both conditions are needed: the click flips the button at once, while the local save and
        // the upload to the hub finish later, within the 10 s allowed.
        assertTrue(AppTestSupport.waitFor(() -> ScheduleItem.isScheduleItem("act-routing") && !atHub().isEmpty(), 10000));
        assertEquals("Added to schedule", ShadowToast.getTextOfLatestToast());
        Map<String, Object> stored = atHub().get(0);
        assertEquals("usr-ada", stored.get("user_oid"));
        // The hub row carries the same oid as the local ScheduleItem, so both sides name one
        // record.
        assertEquals(ScheduleItem.forActivity("act-routing").getOid(), stored.get("oid"));
        assertEquals("2026-05-12 09:00:00.000", stored.get("start_datetime"));

        // Page 1 of the tabs lists only the user's own sessions, and its row text joins the start
        // time with the full session name.
        pager(tabs).setCurrentItem(1);
        ScheduleFragment mine = page(tabs, 1);
        showDay(mine, 0);
        assertTrue(waitForRows(mine, "9:00 AM|Routing containers with graphs", true));

        // Taken off again from the full schedule: gone here and at the hub.
        pager(tabs).setCurrentItem(0);
        // Pumping lets the pager settle back on page 0 before that page's row button is read.
        AppTestSupport.pump(300);
        View remove = toggleOf(full, "Routing containers");
        assertTrue(remove.isSelected());
        remove.performClick();
        assertTrue(AppTestSupport.waitFor(() -> !ScheduleItem.isScheduleItem("act-routing") && atHub().isEmpty(), 10000));
        // The removal must also drop the row from page 1, which was built while the session was
        // still scheduled.
        assertTrue(waitForRows(mine, "Routing containers", false));
    }

    @Test
    public void signedOutTheRowButtonAsksToSignInAndAddsNothing() {
        GuideActivity guide = AppTestSupport.enterEvent(EVENT);
        ScheduleFragment full = page(open(guide, "nx://activities"), 0);
        showDay(full, 0);
        assertTrue(waitForRows(full, "Routing containers", true));
        View add = toggleOf(full, "Routing containers");
        add.performClick();
        // Half a second gives the click time to start the sign-in screen; meanwhile nothing is
        // added and the button stays unselected.
        AppTestSupport.pump(500);

        assertFalse(add.isSelected());
        assertFalse(ScheduleItem.isScheduleItem("act-routing"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthenticationController.class.getName(), next.getComponent().getClassName());
    }
}
