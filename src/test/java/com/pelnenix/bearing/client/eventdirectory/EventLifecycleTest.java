package com.pelnenix.bearing.client.eventdirectory;

import android.app.Activity;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Jobs A1, A2, A4: start, the event directory from the hub, entering a downloaded event. */
@RunWith(RobolectricTestRunner.class)
public class EventLifecycleTest {

    @Test
    public void launcherStartsThroughStartupAndShowsTheHubsEvents() {
        EventDirectoryController directory = AppTestSupport.startApp();

        assertTrue(PreferencesHelper.getIsAppStartupTaskFinished());
        assertTrue(directory.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof EventDirectoryFragment);
        String texts = AppTestSupport.viewTexts(AppTestSupport.directoryList(directory));
        assertTrue(texts, texts.contains("Harbor Tech Summit 2026"));
        assertTrue(texts, texts.contains("Garden & Landscape Expo"));
    }

    @Test
    public void choosingAnEventDownloadsAndEntersIt() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");

        String texts = AppTestSupport.viewTexts(guide.getWindow().getDecorView());
        assertTrue(texts, texts.length() > 0);
        System.out.println(texts);
    }
}
