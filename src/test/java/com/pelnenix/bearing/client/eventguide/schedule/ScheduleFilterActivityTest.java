/*
 * Checks the schedule filter flow: the schedule's Filter action starts a filter screen for a
 * result, the user picks a category and then an item, and the result is passed back to the guide.
 * The schedule then shows only matching rows along with a banner that clears the filter. The
 * helpers build every list entry through its adapter, so entries that are not laid out are read
 * too. The filter screen runs in its own ActivityController and can be recreated, as after a
 * rotation, before any choice is made.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.EVENT;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.days;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.open;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.page;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.rows;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.showDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job E2: the schedule filter screen (category, then item), the banner and its clear button. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFilterActivityTest {

    /**
     * Joins the trimmed text of every entry, with "|" after each; entries are built with
     * getView(i, null, list), so the result does not depend on which entries are on screen.
     */
    private static String listTexts(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            sb.append(AppTestSupport.viewTexts(list.getAdapter().getView(i, null, list)).trim()).append('|');
        }
        return sb.toString();
    }

    /**
     * The filter screen replaces its list contents as it moves from categories to items, so this
     * waits until the list holds the given text rather than only until a list exists.
     */
    private static ListView waitForList(Activity activity, String text) {
        assertTrue(AppTestSupport.waitFor(() -> activity.findViewById(android.R.id.list) != null
                && listTexts((ListView) activity.findViewById(android.R.id.list)).contains(text), 10000));
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Matches the whole trimmed text exactly, so "Security" does not match an entry such as
     * "Security (2)".
     */
    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (AppTestSupport.viewTexts(list.getAdapter().getView(i, null, list)).trim().equals(text)) {
                // Passes the child view at the same index as the adapter position, together with
                // the adapter's item id.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Reports every entry shown, so a failed lookup shows what was there.
        throw new AssertionError("no " + text + " in " + listTexts(list));
    }

    /** Taps the schedule's Filter action, picks the category and the item (on the screen recreated, as after a turn, if asked); returns the categories shown. */
    private static String filter(GuideActivity guide, String category, String item, boolean recreated) {
        // Scans every touchable view and keeps the last TextView whose text is exactly "Filter".
        View action = null;
        for (View v : guide.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && "Filter".contentEquals(((TextView) v).getText())) {
                action = v;
            }
        }
        // The tap starts the filter screen for a result; Robolectric records that start instead of
        // launching the screen.
        action.performClick();
        ShadowActivity.IntentForResult request = shadowOf(guide).getNextStartedActivityForResult();
        // Builds the filter screen with the recorded intent so that it gets the same extras as a
        // real launch.
        ActivityController<ScheduleFilterActivity> controller = Robolectric.buildActivity(ScheduleFilterActivity.class, request.intent).setup();
        // recreate() destroys the screen and builds a new one, as a rotation would, so the later
        // choices run on the new instance.
        ScheduleFilterActivity screen = (recreated ? controller.recreate() : controller).get();
        ListView categories = waitForList(screen, "Full schedule");
        // Captured before any tap, so it holds the category list.
        String shown = listTexts(categories);
        click(categories, category);
        // A category tap shows that category's items in the same list, so the helper waits for the
        // item before clicking it.
        click(waitForList(screen, item), item);
        // Choosing an item must finish the screen, after which its result code and data are set.
        assertTrue(screen.isFinishing());
        // Hands the result back to the guide, as the system would when the filter screen closes.
        shadowOf(guide).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return shown;
    }

    /** Waits until the page shows exactly these rows. */
    private static boolean waitForRows(ScheduleFragment page, String rows) {
        // Returns true or throws: fail never returns, so a timeout reports the rows last shown.
        return AppTestSupport.waitFor(() -> rows.equals(rows(page)), 10000) || fail(rows(page));
    }

    /**
     * Declared boolean only so it can sit on the right of the || in waitForRows.
     */
    private static boolean fail(String shown) {
        throw new AssertionError("shown: " + shown);
    }

    @After
    public void leave() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void aChosenTrackOrSpeakerKeepsItsSessionsUntilTheBannerIsCleared() {
        // Entered without signing in, so there are no bookmarks to offer as a category.
        GuideActivity guide = AppTestSupport.enterEvent(EVENT);
        ScheduleFragment full = page(open(guide, "nx://activities"), 0);
        showDay(full, 0);
        assertTrue(ScheduleFragmentTest.waitForRows(full, "Opening keynote", true));
        // With no filter set, the banner is hidden.
        View banner = full.getView().findViewById(R.id.filter_banner_container);
        assertEquals(View.GONE, banner.getVisibility());

        // No bookmarks yet, so no Bookmarks category; no tags in this event.
        assertEquals("Full schedule (6 sessions)|Speakers (4)|Tracks (3)|", filter(guide, "Tracks (3)", "Security", false));
        // Only the Security track's session remains, under its own hour header.
        assertTrue(waitForRows(full, "11:00 AM|Securing the cranes 11:00 AM 12:00 PM Security The Loft|"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Filtered by Security", ((TextView) banner.findViewById(R.id.filter_banner_text)).getText().toString());

        // The clear button removes the filter and hides the banner, and the full day comes back.
        banner.findViewById(R.id.filter_banner_clear_button).performClick();
        assertTrue(ScheduleFragmentTest.waitForRows(full, "Opening keynote", true));
        assertEquals(View.GONE, banner.getVisibility());

        // A speaker filter follows the chosen day; a session with three speakers is one row. The
        // filter screen is recreated (as after a turn) before the category is tapped.
        filter(guide, "Speakers (4)", "Nadia Berg", true);
        // On the first day the speaker's sessions come down to the keynote.
        assertTrue(waitForRows(full, "7:00 AM|Opening keynote: Data on the water 7:00 AM 8:00 AM Data & AI Main Stage|"));
        // The filter stays in force when the day changes, so the third day shows only that
        // speaker's session there.
        days(full).setSelection(2);
        assertTrue(waitForRows(full, "1:00 PM|Closing panel 1:00 PM 2:00 PM Main Stage|"));
    }
}
