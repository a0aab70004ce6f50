package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.app.Activity;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import hub.HubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job G6: a like that could not reach the hub is queued and sent once the hub answers again. */
@RunWith(RobolectricTestRunner.class)
public class UpSyncClientThreadTest {

    private final HubServer hub = AppTestSupport.hub();
    private final int port = URI.create(hub.getBaseUrl()).getPort();

    @After
    public void restore() throws IOException {
        try {
            hub.getBaseUrl();
        } catch (IllegalStateException stopped) {
            hub.start(port);
        }
        hub.store().list("checkins").removeIf(c -> "chk-upsync".equals(c.get("oid")));
        hub.store().list("likes").removeIf(l -> "chk-upsync".equals(l.get("post_oid")));
        User.getInstance().clearEventProfile("evt-harbor-2026");
        User.getInstance().clearAppAccessToken();
    }

    @Test
    public void aQueuedLikeReachesTheHubWhenItAnswersAgain() throws IOException {
        long t0 = System.currentTimeMillis();
        Map<String, Object> checkin = new HashMap<>();
        System.out.println("TIME 1 " + (System.currentTimeMillis() - t0));
        checkin.put("oid", "chk-upsync");
        System.out.println("TIME 2 " + (System.currentTimeMillis() - t0));
        checkin.put("event_oid", "evt-harbor-2026");
        System.out.println("TIME 3 " + (System.currentTimeMillis() - t0));
        checkin.put("user_oid", "usr-ben");
        System.out.println("TIME 4 " + (System.currentTimeMillis() - t0));
        checkin.put("entity_table_name", "activities");
        System.out.println("TIME 5 " + (System.currentTimeMillis() - t0));
        checkin.put("entity_record_oid", "act-keynote");
        System.out.println("TIME 6 " + (System.currentTimeMillis() - t0));
        checkin.put("message", "Front row");
        System.out.println("TIME 7 " + (System.currentTimeMillis() - t0));
        checkin.put("created_at", "2026-05-12T07:05:00Z");
        System.out.println("TIME 8 " + (System.currentTimeMillis() - t0));
        hub.store().add("checkins", checkin);
        System.out.println("TIME 9 " + (System.currentTimeMillis() - t0));

        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        System.out.println("TIME 10 " + (System.currentTimeMillis() - t0));
        AuthenticationHelper.redirectToLoginPage(guide);
        System.out.println("TIME 11 " + (System.currentTimeMillis() - t0));
        Activity auth = AppTestSupport.launchStartedActivity();
        System.out.println("TIME 12 " + (System.currentTimeMillis() - t0));
        ((EditText) auth.findViewById(R.id.auth_email)).setText("ada@example.com");
        System.out.println("TIME 13 " + (System.currentTimeMillis() - t0));
        ((EditText) auth.findViewById(R.id.auth_password)).setText("harbor123");
        System.out.println("TIME 14 " + (System.currentTimeMillis() - t0));
        auth.findViewById(R.id.auth_sign_in).performClick();
        System.out.println("TIME 15 " + (System.currentTimeMillis() - t0));
        assertTrue(AppTestSupport.waitFor(AuthenticationHelper::isAuthenticated, 10000));
        System.out.println("TIME 16 " + (System.currentTimeMillis() - t0));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(guide); // back to the event: sync runs again

        Navigator.getInstance().openUrl("nx://eventCompass", guide);
        System.out.println("TIME 17 " + (System.currentTimeMillis() - t0));
        assertTrue(AppTestSupport.waitFor(() -> guide.findViewById(R.id.cc_social_feed_like_button) != null, 10000));
        System.out.println("TIME 18 " + (System.currentTimeMillis() - t0));
        UpSyncClientThread.UpSyncCache queue = new UpSyncClientThread().getUpSyncCache();
        System.out.println("TIME 19 " + (System.currentTimeMillis() - t0));
        hub.stop();
        System.out.println("TIME 20 " + (System.currentTimeMillis() - t0));
        guide.findViewById(R.id.cc_social_feed_like_button).performClick();
        System.out.println("TIME 21 " + (System.currentTimeMillis() - t0));
        assertTrue("queued", AppTestSupport.waitFor(() -> queue.size() == 1, 10000));
        System.out.println("TIME 22 " + (System.currentTimeMillis() - t0));

        hub.start(port);
        System.out.println("TIME 23 " + (System.currentTimeMillis() - t0));
        assertTrue("sent", AppTestSupport.waitFor(() -> queue.size() == 0, 40000));
        System.out.println("TIME 24 " + (System.currentTimeMillis() - t0));
        assertEquals("usr-ada", hub.store().find("likes", "post_oid", "chk-upsync").get("user_oid"));
        System.out.println("TIME 25 " + (System.currentTimeMillis() - t0));
    }
}
