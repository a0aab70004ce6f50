/*
 * Seeds a check-in at the hub, signs in and likes the check-in on the event compass while the hub
 * server is stopped, then watches the upsync cache hold that like. After the activity is paused
 * and stopped, the hub is started on its old port and the activity is started again. The cache
 * must then drain, and the hub must hold the like for the signed-in user. restore() restarts the
 * hub if it is still down and removes the seeded check-in and its like.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.app.Instrumentation;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import hub.HubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job G6: a like that could not reach the hub stays queued while the hub is away and is sent by
 * the upsync thread once the hub answers again (here: when the user comes back to the event).
 */
@RunWith(RobolectricTestRunner.class)
public class UpSyncClientThreadTest {

    private final HubServer hub = AppTestSupport.hub();
    /**
     * The port is kept so the hub can be restarted at the same base url the app already uses.
     */
    private final int port = URI.create(hub.getBaseUrl()).getPort();

    @After
    public void restore() throws IOException {
        // getBaseUrl() throws IllegalStateException while the server is stopped, which is how a
        // hub left down by a failed test is detected.
        try {
            hub.getBaseUrl();
        } catch (IllegalStateException stopped) {
            hub.start(port);
        }
        hub.store().list("checkins").removeIf(c -> "chk-upsync".equals(c.get("oid")));
        hub.store().list("likes").removeIf(l -> "chk-upsync".equals(l.get("post_oid")));
        SyncTestSupport.forgetUser("evt-harbor-2026");
    }

    @Test
    public void aQueuedLikeReachesTheHubWhenItAnswersAgain() throws IOException {
        hub.store().add("checkins", SyncTestSupport.row("chk-upsync", "event_oid", "evt-harbor-2026", "user_oid", "usr-ben",
                "entity_table_name", "activities", "entity_record_oid", "act-keynote", "message", "Front row",
                "created_at", "2026-05-12T07:05:00Z"));
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        SyncTestSupport.signIn(guide, "ada@example.com", "harbor123");
        Navigator.getInstance().openUrl("nx://eventCompass", guide);
        // The test waits until the feed has rendered a like button before clicking it.
        assertTrue(AppTestSupport.waitFor(() -> guide.findViewById(R.id.cc_social_feed_like_button) != null, 10000));

        // The cache is reached through a new UpSyncClientThread, which is not started here.
        UpSyncClientThread.UpSyncCache queue = new UpSyncClientThread().getUpSyncCache();
        // With the hub stopped, the like cannot be sent and must stay in the queue.
        hub.stop();
        guide.findViewById(R.id.cc_social_feed_like_button).performClick();
        assertTrue("queued", AppTestSupport.waitFor(() -> queue.size() == 1, 10000));

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(guide);
        instrumentation.callActivityOnStop(guide);
        // Pausing and stopping end the event screen's sync, and advancing 5 s lets it wind down
        // before the hub returns.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS); // sync stops
        hub.start(port);
        // Starting the activity again restarts sync, after which the queue must empty within 10 s.
        instrumentation.callActivityOnStart(guide);
        assertTrue("sent", AppTestSupport.waitFor(() -> queue.size() == 0, 10000));
        assertEquals("usr-ada", hub.store().find("likes", "post_oid", "chk-upsync").get("user_oid"));
    }
}
