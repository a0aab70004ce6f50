/*
 * Follows the app from launch to an entered event. The launcher must finish its startup task and
 * show the hub's events in the directory fragment, and choosing an event must download it and open
 * its guide. The guide's home must list the launch items in their configured order and show the
 * event's banner.
 */
package com.pelnenix.bearing.client.eventdirectory;

import android.view.View;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.controller.LaunchAreaFragment;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs A1, A2, A4: start, the event directory from the hub, entering a downloaded event. */
@RunWith(RobolectricTestRunner.class)
public class EventLifecycleTest {

    @Test
    public void launcherStartsThroughStartupAndShowsTheHubsEvents() {
        EventDirectoryController directory = AppTestSupport.startApp();

        assertTrue(PreferencesHelper.getIsAppStartupTaskFinished());
        assertTrue(directory.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof EventDirectoryFragment);
        // Both event names come from the hub, so this passes only once the directory was fetched
        // and drawn.
        String texts = AppTestSupport.viewTexts(AppTestSupport.directoryList(directory));
        assertTrue(texts, texts.contains("Harbor Tech Summit 2026"));
        assertTrue(texts, texts.contains("Garden & Landscape Expo"));
    }

    @Test
    public void choosingAnEventDownloadsAndEntersIt() {
        // The next check waits up to ten seconds for the home; startsWith makes it check the order
        // of the first three launch items, each ending in a newline.
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");

        // The home: the event's launch items in their order, and its banner.
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof LaunchAreaFragment
                && AppTestSupport.viewTexts(EventCompassTest.center(guide).getView()).startsWith("Schedule\nMy Schedule\nSpeakers\n"), 10000));
        // The banner fragment's view is the image view itself, polled until it becomes visible.
        LoadableImageView banner = (LoadableImageView) guide.getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG).getView();
        assertTrue(AppTestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE, 5000));
        // The loadable's asset URL names the image file, tying the banner to this event's
        // configured asset.
        assertEquals("banner_portline.png", ((ListLoadable) banner.getLoadable()).getAssetUrl());
    }
}
