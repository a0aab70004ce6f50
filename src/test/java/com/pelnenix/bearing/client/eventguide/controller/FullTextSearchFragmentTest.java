/*
 * Exercises full-text search three ways: a search intent passed to the guide activity's
 * onNewIntent, a second intent while the results are shown, and the search URL opened directly.
 * Each time, results waits until the centre fragment is the search fragment and the list's texts
 * equal the expected string, where section headers and item names alternate one per line. The test
 * also checks that the search box shows the URL's decoded query. Finally, tapping a result must
 * start a new activity with FLAG_ACTIVITY_CLEAR_TOP whose detail page shows the item.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job C3: full-text search from a search intent and from its URL; results grouped by entity; a tap opens the item. */
@RunWith(RobolectricTestRunner.class)
public class FullTextSearchFragmentTest {

    /** The results list's texts, once they are the expected ones (or after 10 s). */
    private static String results(GuideActivity guide, String expected) {
        // Waits up to 10 s for an exact match but returns whatever is there afterwards, so a
        // mismatch shows up in the caller's assertEquals. If another fragment holds the centre,
        // that fragment's string form is returned instead.
        AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof FullTextSearchFragment
                && expected.equals(texts(guide)), 10000);
        return EventCompassTest.center(guide) instanceof FullTextSearchFragment ? texts(guide) : String.valueOf(EventCompassTest.center(guide));
    }

    private static String texts(GuideActivity guide) {
        View list = guide.findViewById(android.R.id.list);
        // Null while no list view exists; null never equals the expected text, so the wait keeps
        // polling.
        return list == null ? null : AppTestSupport.viewTexts(list);
    }

    @Test
    public void searchGroupsResultsByEntityAndOpensTheItemInTheGuide() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        ((EventGuideController) guide).onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "port"));
        String port = "Sessions\nSecuring the cranes\nExhibitors\nPortline\nSpeakers\nTomás Ruiz\n";
        assertEquals(port, results(guide, port));

        // A new search from the results screen goes through its URL.
        ((EventGuideController) guide).onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nadia"));
        assertEquals("Speakers\nNadia Berg\n", results(guide, "Speakers\nNadia Berg\n"));
        // The %20 in the search parameter decodes to a space, which is what the search box is
        // later expected to show.
        Navigator.getInstance().openUrl("nx://fullTextSearch?search=harbor%20labs", guide);
        assertEquals("Exhibitors\nHarbor Labs\nSpeakers\nLi Wen\n", results(guide, "Exhibitors\nHarbor Labs\nSpeakers\nLi Wen\n"));
        AppTestSupport.pump(300);
        MenuItem search = shadowOf(guide).getOptionsMenu().findItem(R.id.action_search);
        assertEquals("the box shows the search", "harbor labs", ((SearchView) MenuItemCompat.getActionView(search)).getQuery().toString());

        // A result opens in the event guide, which shows the item's detail page.
        CustomListFragmentTest.tapRow(guide, "Harbor Labs");
        Activity opened = AppTestSupport.launchStartedActivity();
        // Masking with the flag tests only that bit and ignores any other flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(CustomListFragmentTest.detailOpens((GuideActivity) opened, "org-harbor-labs"));
    }
}
