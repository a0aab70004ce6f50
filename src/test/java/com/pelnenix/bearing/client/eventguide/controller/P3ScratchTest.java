package com.pelnenix.bearing.client.eventguide.controller;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P3ScratchTest {
    @Test
    public void explore() throws Exception {
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ben@example.com", "booth42");
        System.out.println("P3HOME " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()).replace('\n', '|'));
        String[] urls = {"nx://customList?listName=partners&title=Partners", "nx://multilevelList?listName=exhibitor_guide&title=Exhibitor%20guide",
                "nx://list?tableName=people", "nx://fullTextSearch?search=port", "nx://notes", "nx://leadsList"};
        for (String url : urls) {
            try {
                Navigator.getInstance().openUrl(url, guide);
                AppTestSupport.pump(1500);
                System.out.println("P3URL " + url + " -> " + EventCompassTest.center(guide) + " :: " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()).replace('\n', '|'));
            } catch (Throwable t) {
                System.out.println("P3URL " + url + " FAILED");
                t.printStackTrace(System.out);
            }
        }
    }
}
