package com.pelnenix.bearing.client.eventguide.sync;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.widget.GuideActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job G2: the downsync tasks run in order every 60 s, each reports done and the cycle finishes. */
@RunWith(RobolectricTestRunner.class)
public class DownsyncManagerTest {

    private static final String EVENT = "/v3/events/evt-harbor-2026";

    @After
    public void signOut() {
        User.getInstance().clearEventProfile("evt-harbor-2026");
        User.getInstance().clearAppAccessToken();
    }

    @Test
    public void aSignedInCycleRunsEveryTaskInOrderAndFinishes() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        AuthenticationHelper.redirectToLoginPage(guide);
        Activity auth = AppTestSupport.launchStartedActivity();
        ((EditText) auth.findViewById(R.id.auth_email)).setText("ada@example.com");
        ((EditText) auth.findViewById(R.id.auth_password)).setText("harbor123");
        auth.findViewById(R.id.auth_sign_in).performClick();
        assertTrue(AppTestSupport.waitFor(AuthenticationHelper::isAuthenticated, 10000));
        DownsyncManager manager = SynchronizationClient.getInstance().getDownsyncManager();
        int mark = AppTestSupport.hub().requestLog().size();
        // The sign-in screen is no event screen: sync stopped while it showed, and resumes with the guide.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(guide);
        assertTrue("the cycle finished", AppTestSupport.waitFor(() -> !manager.isSyncing(), 15000));
        assertEquals(0, SynchronizationClient.getInstance().getSyncHandler().getObservable().getSyncState());

        List<String> log = AppTestSupport.hub().requestLog();
        List<String> order = new ArrayList<>();
        for (String line : log.subList(mark, log.size())) {
            String path = line.substring(line.indexOf(' ') + 1, line.indexOf(" -> "));
            if (!order.contains(path)) order.add(path);
        }
        System.out.println(order);
        List<String> synchronous = new ArrayList<>(order);
        synchronous.retainAll(Arrays.asList("/v3/user", EVENT + "/attendees", EVENT + "/contacts",
                EVENT + "/user_aggregate", "/v3/sync/evt-harbor-2026/aggregate", EVENT + "/notifications"));
        assertEquals(Arrays.asList("/v3/user", EVENT + "/attendees", EVENT + "/contacts", EVENT + "/user_aggregate",
                "/v3/sync/evt-harbor-2026/aggregate", EVENT + "/notifications"), synchronous);
        assertTrue(order.toString(), order.contains(EVENT + "/theme") && order.contains(EVENT));

        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertTrue("the next cycle started a minute later", manager.isSyncing());
        assertTrue(AppTestSupport.waitFor(() -> !manager.isSyncing(), 15000));
        assertTrue(AppTestSupport.hub().requestLog().size() > log.size());
    }
}
