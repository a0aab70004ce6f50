/*
 * Checks that the third schedule tab lists the appointments the signed-in user is invited to, and
 * that tapping one opens its detail page. It signs in through EventCompassTest, opens the schedule
 * tabs with the shared ScheduleFragmentTest helpers, and reads the list through
 * AppTestSupport.viewTexts.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTabsFragment;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.EVENT;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.open;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.page;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job E5: the invitations tab lists the appointments others invite the user to; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class InvitationsFragmentTest {

    /**
     * Leaves the event after each test so the next one starts with no event entered and no one
     * signed in.
     */
    @After
    public void leave() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void theInvitationsTabListsTheUsersInvitationAndOpensIt() {
        GuideActivity guide = EventCompassTest.enterEventSignedIn(EVENT, "ada@example.com", "harbor123");
        ScheduleTabsFragment tabs = open(guide, "nx://activities");
        // Selecting the tab first makes the pager create page 2 so that page() can find its
        // fragment by tag.
        pager(tabs).setCurrentItem(2);
        InvitationsFragment invitations = page(tabs, 2);
        // Rows load asynchronously, so the test waits for the view and for exactly one list entry.
        assertTrue(AppTestSupport.waitFor(() -> invitations.getView() != null
                && ((ListView) invitations.getView().findViewById(android.R.id.list)).getCount() == 1, 10000));
        assertEquals("Invitations", guide.getTitle().toString());
        ListView list = (ListView) invitations.getView().findViewById(android.R.id.list);
        // The expected text joins the row's text views with newlines: title, then date, time range
        // and place, then who sent the invitation.
        assertEquals("Lunch with Portline\nTue, May 12, 12:30 PM - 1:30 PM, Portline booth B12\nInvited by Ben Okafor\n",
                AppTestSupport.viewTexts(list.getChildAt(0)));

        // Clicks position 0 with id 0, which switches the guide's center fragment to a detail
        // page.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof DetailFragment
                && EventCompassTest.center(guide).getView() != null, 10000));
        // The detail page must show the invitation's title, which proves that the tapped item was
        // the one opened.
        assertTrue(AppTestSupport.viewTexts(EventCompassTest.center(guide).getView()).contains("Lunch with Portline"));
    }
}
