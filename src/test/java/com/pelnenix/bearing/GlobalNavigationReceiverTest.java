package com.pelnenix.bearing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.controller.CustomListFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** Job A7: a cc:// link and a launch intent with nxUrl and extra data open their screen in their event. */
@RunWith(RobolectricTestRunner.class)
public class GlobalNavigationReceiverTest {

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    /**
     * Launches each activity the app asked to start until one is a GuideActivity, failing if the
     * queue empties first. It then waits up to 5 s for the guide's center to be something other
     * than the LaunchAreaFragment.
     */
    private static Fragment centerOfNextGuide() {
        Activity next;
        while (!((next = AppTestSupport.launchStartedActivity()) instanceof GuideActivity)) {
            assertTrue("no event guide started", next != null);
        }
        GuideActivity guide = (GuideActivity) next;
        AppTestSupport.waitFor(() -> !(EventCompassTest.center(guide) instanceof com.pelnenix.bearing.client.eventguide.controller.LaunchAreaFragment), 5000);
        // A short pump lets the new fragment's view fill in before its texts are read.
        AppTestSupport.pump(500);
        return EventCompassTest.center(guide);
    }

    @Test
    public void aGlobalLinkAndALaunchIntentOpenTheirScreenInTheEvent() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cc://eventguide.example/GOz5rjFBqK/evt-harbor-2026/customList?listName=partners&title=Partners"));
        // The explicit class makes the broadcast reach this receiver directly instead of through
        // intent matching.
        link.setClass(guide, GlobalNavigationReceiver.class);
        RuntimeEnvironment.getApplication().sendBroadcast(link);
        AppTestSupport.pump(300);
        Fragment list = centerOfNextGuide();
        assertTrue(list instanceof CustomListFragment);
        assertTrue(AppTestSupport.viewTexts(list.getView()).contains("Harbor Labs"));

        // A launch intent as push notifications make it: the splash, then the guide opens the url with the extras.
        Bundle extras = new Bundle();
        extras.putString("source", "push");
        Intent launch = Navigator.getInstance().getEventLaunchIntent(guide, Event.getSelectedEvent(),
                "nx://detail?tableName=activities&oid=act-keynote", -1, extras, false);
        AppTestSupport.launch(SplashController.class, launch);
        Fragment detail = centerOfNextGuide();
        assertTrue(detail instanceof SessionDetailFragment);
        assertEquals("act-keynote", detail.getArguments().getString("oid"));
        // The launch extras arrive nested in the fragment arguments under the extraData key.
        assertEquals("push", detail.getArguments().getBundle("com.pelnenix.extraData").getString("source"));
        assertTrue(AppTestSupport.viewTexts(detail.getView()).contains("Opening keynote: Data on the water"));
    }
}
