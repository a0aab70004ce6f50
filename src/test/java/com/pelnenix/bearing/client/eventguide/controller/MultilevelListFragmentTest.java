/*
 * Walks a multi-level list opened by URL. The top level lists categories; tapping one shows its
 * entries and sets the title to the category, and tapping a leaf opens its detail page. After
 * bookmarking there and going back, the row's bookmark icon must become visible. Finally, a search
 * from the action bar must find an entry from another branch, and tapping it opens that item.
 * shows polls for an exact match of all list texts while the multi-level fragment holds the
 * centre.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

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

/** Job C2: a multi-level list drills down, searches the whole list and shows a new bookmark on return. */
@RunWith(RobolectricTestRunner.class)
public class MultilevelListFragmentTest {

    private static String listTexts(GuideActivity guide) {
        View list = guide.findViewById(android.R.id.list);
        // A placeholder instead of null keeps equals and the assertion messages usable when no
        // list exists.
        return list == null ? "(no list)" : AppTestSupport.viewTexts(list);
    }

    private static boolean shows(GuideActivity guide, String texts) {
        // The match is exact, so extra or reordered rows keep the wait going until its 10 s run
        // out.
        return AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MultilevelListFragment
                && listTexts(guide).equals(texts), 10000);
    }

    @Test
    public void levelsDrillDownSearchAndBookmarkRefreshTheRow() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        // title is URL-encoded; the %20 becomes the space in the expected activity title.
        Navigator.getInstance().openUrl("nx://multilevelList?listName=exhibitor_guide&title=Exhibitor%20guide", guide);
        assertTrue(listTexts(guide), shows(guide, "Port systems\nTerminal and berth software\nResearch\n"));
        assertEquals("Exhibitor guide", guide.getTitle().toString());

        CustomListFragmentTest.tapRow(guide, "Port systems");
        assertTrue(listTexts(guide), shows(guide, "Portline\nBooth B12\n"));
        assertEquals("Port systems", guide.getTitle().toString());

        // A leaf opens its entity; bookmarked there, the row shows the bookmark on return.
        CustomListFragmentTest.tapRow(guide, "Portline");
        assertTrue(CustomListFragmentTest.detailOpens(guide, "org-portline"));
        guide.findViewById(R.id.detail_bookmark).performClick();
        guide.onBackPressed();
        // Going back must return to the same level, not to the top.
        assertTrue(shows(guide, "Portline\nBooth B12\n"));
        assertTrue(AppTestSupport.waitFor(() -> {
            ListView list = (ListView) guide.findViewById(android.R.id.list);
            // Reads the first laid-out child, the Portline row, and polls because the icon may
            // appear only after the list refreshes.
            return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.list_item_bookmark).getVisibility() == View.VISIBLE;
        }, 5000));

        // The search looks through every level of the list.
        MenuItem search = shadowOf(guide).getOptionsMenu().findItem(R.id.action_search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("labs", true);
        assertTrue(listTexts(guide), shows(guide, "Harbor Labs\nBooth B3\n"));
        CustomListFragmentTest.tapRow(guide, "Harbor Labs");
        assertTrue(CustomListFragmentTest.detailOpens(guide, "org-harbor-labs"));
    }
}
