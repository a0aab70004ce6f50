package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Looper;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job G3: a change and a deletion made on the hub show in the open schedule after one sync cycle; the changed table notifies its lists. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncTest {

    private static final String EVENT = "evt-harbor-2026";

    @After
    public void restoreHub() {
        AppTestSupport.hub().store().list("row_changes").clear();
        AppTestSupport.hub().store().list("row_deletions").clear();
    }

    @Test
    public void hubChangesShowInTheScheduleAfterOneCycle() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        Navigator.getInstance().openUrl("nx://activities", guide);
        AppTestSupport.pump(1500);
        String before = AppTestSupport.viewTexts(guide.getWindow().getDecorView());
        assertTrue(before, before.contains("Opening keynote: Data on the water") && before.contains("Routing containers with graphs"));

        Thread.sleep(1100); // the hub dates changes to the second
        AppTestSupport.hub().changeRow(EVENT, "activities", SyncTestSupport.row("act-keynote", "name", "Opening keynote: Data at sea"));
        AppTestSupport.hub().deleteRow(EVENT, "activities", "act-routing");
        // An earlier table with deletions only is done first, while activities is still pending.
        AppTestSupport.hub().deleteRow(EVENT, "schedule_item_invitees", "sii-lunch-maja");

        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS); // the next cycle is due
        String[] after = {""};
        AppTestSupport.waitFor(() -> (after[0] = AppTestSupport.viewTexts(guide.getWindow().getDecorView())).contains("Data at sea"), 15000);
        assertTrue(after[0], after[0].contains("Opening keynote: Data at sea"));
        assertFalse(after[0], after[0].contains("Routing containers with graphs"));
        String notified = "";
        for (ShadowContentResolver.NotifiedUri uri : shadowOf(guide.getContentResolver()).getNotifiedUris()) notified += uri.uri + " ";
        for (String list : new String[]{"activities", "activity-tracks", "multi-level-lists", "event-compass"}) {
            assertTrue(list + " in " + notified, notified.contains("/" + EVENT + "/" + list + " "));
        }
    }
}
