/*
 * Runs with the sw600dp qualifier so the app uses its tablet layout, where the home fragment is
 * the tablet splash. The test waits up to 15 s for the theme background to be loaded into the home
 * image, then submits a search from the action bar and waits for the search fragment's results.
 * The second half uses the grid chooser dialog directly. Mismatched text and icon arrays must be
 * rejected. A three-column dialog must list its texts, pass the tapped position to the delegate
 * and close.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Dialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.dialog.GridDialogFragment;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job C6 on a tablet: the home shows the theme's background image; its search opens the full-text results; the grid chooser dialog as a public call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletSplashFragmentTest {

    @Test
    public void homeSearchShowsResultsAndGridDialogReportsTheChosenItem() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        assertTrue(String.valueOf(EventCompassTest.center(guide)), EventCompassTest.center(guide) instanceof TabletSplashFragment);
        // The theme's launch_background, fetched by the theme sync, fills the home.
        ImageView background = (ImageView) guide.findViewById(R.id.cc_event_guide_launcher_background);
        assertTrue(AppTestSupport.waitFor(() -> background.getDrawable() != null, 15000));
        assertEquals(View.VISIBLE, background.getVisibility());

        SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(guide).getOptionsMenu().findItem(R.id.action_search));
        search.setQuery("Portline", true);
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof FullTextSearchFragment
                && AppTestSupport.viewTexts(guide.findViewById(android.R.id.list)).contains("Exhibitors\nPortline\n"), 10000));

        // The grid chooser: texts with icons; a tap reports the position and closes it.
        try {
            // One text against zero icons must throw IllegalArgumentException; the empty catch is
            // the expected path.
            GridDialogFragment.buildDialog("Share", new String[]{"Mail"}, new int[0], 2);
            fail("texts and icons of different lengths");
        } catch (IllegalArgumentException expected) {
        }
        List<Integer> chosen = new ArrayList<Integer>();
        GridDialogFragment grid = GridDialogFragment.buildDialog("Share", new String[]{"Mail", "Notes", "Contacts"},
                new int[]{android.R.drawable.ic_menu_send, android.R.drawable.ic_menu_edit, android.R.drawable.ic_menu_add}, 3);
        // The delegate appends each reported position, so the list also shows how many times it
        // was called.
        grid.setDialogOnClickDelegate(chosen::add);
        grid.show(guide.getSupportFragmentManager());
        AppTestSupport.pump(200);
        Dialog dialog = grid.getDialog();
        assertTrue(dialog.isShowing());
        // The grid is reached from one cell's text view two parents up, which depends on how the
        // cell layout is nested.
        GridView gridView = (GridView) dialog.findViewById(R.id.grid_element_text).getParent().getParent();
        assertEquals(3, gridView.getNumColumns());
        assertEquals("Mail\nNotes\nContacts\n", AppTestSupport.viewTexts(gridView));
        // Clicks the second cell, position 1 with id 1; the delegate must receive 1 exactly once
        // and the dialog must then be dismissed.
        gridView.performItemClick(gridView.getChildAt(1), 1, 1);
        AppTestSupport.pump(200);
        assertEquals(1, chosen.size());
        assertEquals(Integer.valueOf(1), chosen.get(0));
        assertFalse(dialog.isShowing());
    }
}
