package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job C1: a custom list (from its launch item on the home) shows its rows from the event database; a tap opens app_url or the next url. */
@RunWith(RobolectricTestRunner.class)
public class CustomListFragmentTest {

    /** Taps the row of the center list whose text holds the title. */
    static void tapRow(GuideActivity guide, String title) {
        ListView list = (ListView) guide.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppTestSupport.viewTexts(row).contains(title)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + AppTestSupport.viewTexts(list));
    }

    /** Taps the home's launch item with the title, as the user does. */
    static void tapLaunchItem(View view, String title) {
        if (view instanceof TextView && view.getId() == R.id.cc_launch_item_title && title.equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tapLaunchItem(((ViewGroup) view).getChildAt(i), title);
        }
    }

    /** Waits until the center fragment is a detail page (DetailFragment or a session's) of the oid. */
    static boolean detailOpens(GuideActivity guide, String oid) {
        return AppTestSupport.waitFor(() -> EventCompassTest.center(guide).getClass().getName().contains("Detail")
                && String.valueOf(EventCompassTest.center(guide).getArguments()).contains(oid), 5000);
    }

    @Test
    public void rowsComeFromTheEventDatabaseAndOpenTheirTarget() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        tapLaunchItem(EventCompassTest.center(guide).getView(), "Partners");
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof CustomListFragment
                && AppTestSupport.viewTexts(guide.findViewById(android.R.id.list)).contains("Partner keynote"), 5000));
        assertEquals("Partners", guide.getTitle().toString());
        assertEquals("Portline\nHarbor Labs\nPartner keynote\n", AppTestSupport.viewTexts(guide.findViewById(android.R.id.list)));
        // The list shows the event's banner; a tap on it opens the banner's url.
        View banner = guide.getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG).getView();
        assertTrue(AppTestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE, 5000));
        banner.performClick();
        assertTrue(detailOpens(guide, "org-portline"));
        guide.onBackPressed();
        AppTestSupport.pump(300);

        // No url of its own: the entity's detail page.
        tapRow(guide, "Portline");
        assertTrue(detailOpens(guide, "org-portline"));
        guide.onBackPressed();
        AppTestSupport.pump(300);
        // Its own url.
        tapRow(guide, "Partner keynote");
        assertTrue(detailOpens(guide, "act-keynote"));
        guide.onBackPressed();
        AppTestSupport.pump(300);

        // An app_url some app on the device opens wins.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://harborlabs.example"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(guide.getPackageManager()).addResolveInfoForIntent(view, browser);
        tapRow(guide, "Harbor Labs");
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals("https://harborlabs.example", started.getDataString());
    }
}
