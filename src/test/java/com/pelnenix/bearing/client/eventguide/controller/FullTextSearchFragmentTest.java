package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job C3: full-text search from a search intent and from its URL; results grouped by entity; a tap opens the item. */
@RunWith(RobolectricTestRunner.class)
public class FullTextSearchFragmentTest {

    private static boolean results(GuideActivity guide, String texts) {
        return AppTestSupport.waitFor(() -> {
            View list = guide.findViewById(android.R.id.list);
            return EventCompassTest.center(guide) instanceof FullTextSearchFragment && list != null
                    && AppTestSupport.viewTexts(list).equals(texts);
        }, 10000);
    }

    @Test
    public void searchGroupsResultsByEntityAndOpensTheItemInTheGuide() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        ((EventGuideController) guide).onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "port"));
        assertTrue(results(guide, "Sessions\nSecuring the cranes\nExhibitors\nPortline\nSpeakers\nTomás Ruiz\n"));

        // A new search from the results screen goes through its URL.
        ((EventGuideController) guide).onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nadia"));
        boolean ok = results(guide, "Speakers\nNadia Berg\n");
        assertTrue(EventCompassTest.center(guide) + " " + EventCompassTest.center(guide).getArguments() + AppTestSupport.viewTexts(guide.getWindow().getDecorView()), ok);
        Navigator.getInstance().openUrl("nx://fullTextSearch?search=harbor%20labs", guide);
        assertTrue(results(guide, "Exhibitors\nHarbor Labs\n"));

        // A result opens in the event guide, which shows the item's detail page.
        CustomListFragmentTest.tapRow(guide, "Harbor Labs");
        Activity opened = AppTestSupport.launchStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(CustomListFragmentTest.detailOpens((GuideActivity) opened, "org-harbor-labs"));
    }
}
