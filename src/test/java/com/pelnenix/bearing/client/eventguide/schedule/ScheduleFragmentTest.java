package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleTabsController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job E1: the schedule tabs from nx://activities and nx://mySchedule, by day and hour. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

    /**
     * The event name every schedule test enters, imported by the other tests.
     */
    public static final String EVENT = "Harbor Tech Summit 2026";

    /** Opens the URL as a launch item does and returns the schedule tabs once they show. */
    public static ScheduleTabsFragment open(GuideActivity guide, String url) {
        // Noted first so the wait below can tell a newly opened tabs fragment from one that was
        // already showing.
        Fragment before = EventCompassTest.center(guide);
        Navigator.getInstance().openUrl(url, guide);
        // Waits until the center fragment has changed, is a ScheduleTabsFragment and has a view.
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) != before
                && EventCompassTest.center(guide) instanceof ScheduleTabsFragment && EventCompassTest.center(guide).getView() != null, 10000));
        return (ScheduleTabsFragment) EventCompassTest.center(guide);
    }

    /**
     * The ViewPager inside the tabs; callers use it to change or read the selected page.
     */
    public static ViewPager pager(ScheduleTabsFragment tabs) {
        return (ViewPager) tabs.getView().findViewById(R.id.pager);
    }

    /** The pager's page at the position (its FragmentPagerAdapter tag). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(ScheduleTabsFragment tabs, int position) {
        // The tag is FragmentPagerAdapter's "android:switcher:<pager id>:<position>". The wait's
        // result is ignored, so if no page appears within 5 seconds the lookup below returns null.
        AppTestSupport.waitFor(() -> tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position) != null, 5000);
        // The cast is unchecked, so the caller's expected type must match the page actually at
        // that position.
        return (T) tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** What the page's list shows, as the user reads it: hour headers and rows, "|" after each. */
    @SuppressWarnings("unchecked")
    public static String rows(ScheduleFragment page) {
        RecyclerView list = page.getRecyclerView();
        // If there is no list or no adapter yet, the loop does not run and the result is "".
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list == null ? null : list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Builds a fresh holder for each position and binds it, so off-screen rows are read
            // too and the list's own views are not touched.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Newlines inside a row become spaces, so each row reads as one line, such as
            // "Securing the cranes 11:00 AM 12:00 PM Security The Loft".
            sb.append(AppTestSupport.viewTexts(holder.itemView).trim().replace('\n', ' ')).append('|');
        }
        return sb.toString();
    }

    /**
     * Waits until the text's presence equals shown, so passing false waits for the text to go
     * away.
     */
    public static boolean waitForRows(ScheduleFragment page, String text, boolean shown) {
        return AppTestSupport.waitFor(() -> rows(page).contains(text) == shown, 10000);
    }

    /** The schedule button of the row showing the text (the row is on screen). */
    public static View toggleOf(ScheduleFragment page, String text) {
        // Unlike rows(), this looks only at laid-out children, so the row must be on screen.
        RecyclerView list = page.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.viewTexts(list.getChildAt(i)).contains(text)) {
                // Returns the row's add-to-schedule view, the first one whose text contains the
                // given text.
                return list.getChildAt(i).findViewById(R.id.list_add_schedule);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(page));
    }

    /** Chooses the entry of the page's day spinner, once the spinner lists it. */
    public static void showDay(ScheduleFragment page, int position) {
        // Day entries load asynchronously; the spinner must already list the position before it
        // can be selected.
        assertTrue(AppTestSupport.waitFor(() -> days(page).getCount() > position, 10000));
        days(page).setSelection(position);
    }

    static Spinner days(ScheduleFragment page) {
        return (Spinner) page.getView().findViewById(R.id.cc_event_guide_schedule_spinner);
    }

    /**
     * Reads every spinner entry through the adapter, each trimmed and followed by "|".
     */
    static String dayLabels(Spinner days) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.getCount(); i++) {
            sb.append(AppTestSupport.viewTexts(days.getAdapter().getView(i, null, days)).trim()).append('|');
        }
        return sb.toString();
    }

    @After
    public void leave() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void theScheduleListsTheHubsSessionsByDayAndHourAndMyScheduleTheUsersOwn() {
        // Signs in as a user who has one invitation, so that the badge and my schedule have
        // content.
        GuideActivity guide = EventCompassTest.enterEventSignedIn(EVENT, "ada@example.com", "harbor123");
        ScheduleTabsFragment tabs = open(guide, "nx://activities");
        ScheduleFragment full = page(tabs, 0);
        // The first day is chosen explicitly so the rows do not depend on the spinner's initial
        // selection.
        showDay(full, 0);
        assertTrue(waitForRows(full, "Securing the cranes", true));
        String day1 = rows(full);
        // Hour headers come before their sessions, and the first day starts with the 7:00 AM
        // keynote.
        assertTrue(day1, day1.startsWith("7:00 AM|Opening keynote: Data on the water 7:00 AM 8:00 AM Data & AI Main Stage|9:00 AM|Routing containers"));
        assertTrue(day1, day1.contains("|11:00 AM|Securing the cranes") && !day1.contains("Workshop"));
        assertEquals("Schedule", guide.getTitle().toString());

        Spinner days = days(full);
        // One entry per event day, with no Earlier or Later entries, because no session here falls
        // outside the event days.
        assertEquals("Tuesday, May 12|Wednesday, May 13|Thursday, May 14|", dayLabels(days));
        days.setSelection(1);
        assertTrue(waitForRows(full, "Workshop: forecasting arrivals", true));
        String day2 = rows(full);
        // The second day starts at a 12:00 AM header and holds none of the first day's sessions.
        assertTrue(day2, day2.startsWith("12:00 AM|Expo floor open") && day2.contains("|7:00 AM|Workshop") && !day2.contains("keynote"));

        // Ada is invited to one appointment: the invitations tab carries its badge.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.viewTexts(tabs.getView()).contains("Invitations\n1\n"), 5000));

        // nx://mySchedule opens the same tabs on my schedule, which lists the invitation.
        ScheduleTabsFragment mine = open(guide, "nx://mySchedule");
        assertTrue(mine instanceof MyScheduleTabsController);
        assertEquals(1, pager(mine).getCurrentItem());
        assertEquals("My Schedule", guide.getTitle().toString());
        ScheduleFragment myPage = page(mine, 1);
        showDay(myPage, 0);
        // The 12:30 PM appointment falls under the 12:00 PM hour header.
        assertTrue(waitForRows(myPage, "12:00 PM|Lunch with Portline 12:30 PM 1:30 PM Portline booth B12|", true));
    }

    @Test
    public void sessionsBeforeAndAfterTheEventDaysGetEarlierAndLaterEntriesAndSignedOutMyTabsAreEmpty() {
        // Not signed in, so the personal tabs have no user to load.
        GuideActivity guide = AppTestSupport.enterEvent(EVENT);
        // Writes the sessions straight into the event database before the tabs open, so they are
        // there when the days are built.
        session("act-early", "Harbor warm-up walk", "2026-05-10 09:00:00.000");
        session("act-late", "Follow-up meetup", "2026-05-20 18:00:00.000");
        ScheduleTabsFragment tabs = open(guide, "nx://activities");
        ScheduleFragment full = page(tabs, 0);
        Spinner days = days(full);
        // Five entries: the three event days plus Earlier and Later.
        assertTrue(AppTestSupport.waitFor(() -> days.getCount() == 5, 10000));
        assertEquals("Earlier|Tuesday, May 12|Wednesday, May 13|Thursday, May 14|Later|", dayLabels(days));
        days.setSelection(0);
        // Earlier groups under the session's date, here "Sunday, May 10", rather than an hour.
        assertTrue(waitForRows(full, "Sunday, May 10|Harbor warm-up walk", true));
        // Earlier holds only sessions from before the event days: no event-day or later sessions.
        assertFalse(rows(full).contains("keynote") || rows(full).contains("Follow-up"));
        days.setSelection(4);
        assertTrue(waitForRows(full, "Wednesday, May 20|Follow-up meetup", true));

        // Signed out, my schedule (bound to no user) and the invitations list nothing.
        pager(tabs).setCurrentItem(1);
        // The pager must show page 1 first so that its fragment exists for page().
        ScheduleFragment mine = page(tabs, 1);
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.viewTexts(mine.getView()).contains("Your schedule is empty"), 10000));
        // An empty schedule has no rows at all, only the empty message.
        assertEquals("", rows(mine));
        pager(tabs).setCurrentItem(2);
        Fragment invitations = page(tabs, 2);
        // Signed out, the invitations tab shows a sign-in prompt instead of a list.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.viewTexts(invitations.getView()).contains("Sign in to see your invitations."), 10000));
    }

    @Test
    public void theScheduleScreenTurnsToMySchedule() {
        AppTestSupport.enterEvent(EVENT);
        // Runs the schedule's own activity instead of the guide; setting the page through its
        // pager field should change the title.
        ScheduleActivity screen = AppTestSupport.launch(ScheduleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class));
        screen.pager.setCurrentItem(1);
        assertEquals("My Schedule", screen.getTitle().toString());
    }

    /**
     * Writes one row to the event database's activities table with replace(), so calling it again
     * with the same oid overwrites the row.
     */
    private static void session(String oid, String name, String start) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", name);
        values.put("start_datetime", start);
        // Ends an hour after a 09:00 or 18:00 start, for example "2026-05-10 09:00:00.000" ends at
        // "2026-05-10 10:00:00.000"; any other start hour is left unchanged, so the end equals the
        // start.
        values.put("end_datetime", start.replace(" 09:", " 10:").replace(" 18:", " 19:"));
        StorageManager.getInstance().getDatabaseQueryHelper().replace(DBContext.DBContextType.EVENT, "activities", values);
    }
}
