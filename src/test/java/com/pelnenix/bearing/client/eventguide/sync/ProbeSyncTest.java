package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProbeSyncTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        System.out.println("=== entered; requests: " + AppTestSupport.hub().requestLog());
        AppTestSupport.pump(3000);
        Thread.sleep(1100);
        Map<String, Object> row = new HashMap<>();
        row.put("oid", "lnc-schedule");
        row.put("name", "Program");
        AppTestSupport.hub().changeRow("evt-harbor-2026", "launch_items", row);
        AppTestSupport.hub().deleteRow("evt-harbor-2026", "launch_items", "lnc-notes");
        System.out.println("=== changed");
        AppTestSupport.pump(1000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(61, java.util.concurrent.TimeUnit.SECONDS);
        AppTestSupport.pump(5000);
        System.out.println("=== requests: " + AppTestSupport.hub().requestLog());
        System.out.println("=== texts: " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()));
    }
}
