/*
 * Checks one downsync cycle after sign-in. The hub's request log is read from a mark taken before
 * sign-in and reduced to distinct paths in first-seen order. Six paths must come in a fixed
 * relative order, while the theme and event paths need only appear. The main looper is then
 * advanced 60 s to start the next cycle. A second test runs two database reloads back to back: the
 * second must show the manager as syncing while it is pending, and both must finish. @After
 * forgets the user kept in memory.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Looper;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job G2: the downsync tasks run in order every 60 s, each reports done and the cycle finishes. */
@RunWith(RobolectricTestRunner.class)
public class DownsyncManagerTest {

    /**
     * Path of the event resource at the hub; the attendee, contact and other request paths checked
     * below are built on it.
     */
    private static final String EVENT = "/v3/events/evt-harbor-2026";

    @After
    public void signOut() {
        SyncTestSupport.forgetUser("evt-harbor-2026");
    }

    @Test
    public void aSignedInCycleRunsEveryTaskInOrderAndFinishes() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        DownsyncManager manager = SynchronizationClient.getInstance().getDownsyncManager();
        // Requests logged before this index come from entering the event and are left out of the
        // order check.
        int mark = AppTestSupport.hub().requestLog().size();
        SyncTestSupport.signIn(guide, "ada@example.com", "harbor123"); // sync stops for the sign-in screen and starts again
        assertTrue("the cycle finished", AppTestSupport.waitFor(() -> !manager.isSyncing(), 15000));
        // The handler's observable must be back at state 0 once the cycle has ended.
        assertEquals(0, SynchronizationClient.getInstance().getSyncHandler().getObservable().getSyncState());

        List<String> log = AppTestSupport.hub().requestLog();
        List<String> order = new ArrayList<>();
        for (String line : log.subList(mark, log.size())) {
            // Takes the text between the first space and " -> "; a line such as "X /v3/user -> Y"
            // yields "/v3/user".
            String path = line.substring(line.indexOf(' ') + 1, line.indexOf(" -> "));
            if (!order.contains(path)) order.add(path);
        }
        List<String> synchronous = new ArrayList<>(order);
        // retainAll keeps the first-seen order of the copy while dropping every path outside this
        // set, so the next assertion checks relative order only.
        synchronous.retainAll(Arrays.asList("/v3/user", EVENT + "/attendees", EVENT + "/contacts",
                EVENT + "/user_aggregate", "/v3/sync/evt-harbor-2026/aggregate", EVENT + "/notifications"));
        assertEquals(Arrays.asList("/v3/user", EVENT + "/attendees", EVENT + "/contacts", EVENT + "/user_aggregate",
                "/v3/sync/evt-harbor-2026/aggregate", EVENT + "/notifications"), synchronous);
        assertTrue(order.toString(), order.contains(EVENT + "/theme") && order.contains(EVENT));

        // Robolectric's paused main looper runs posted tasks only when advanced; 60 s reaches the
        // next scheduled cycle.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertTrue("the next cycle started a minute later", manager.isSyncing());
        assertTrue(AppTestSupport.waitFor(() -> !manager.isSyncing(), 15000));
        // More log lines than at the end of the first cycle show that the second cycle reached the
        // hub.
        assertTrue(AppTestSupport.hub().requestLog().size() > log.size());
    }

    @Test
    public void aBigSyncLeavesTheNextBigSyncCounted() {
        AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        DownsyncManager manager = SynchronizationClient.getInstance().getDownsyncManager();
        String url = Event.getSelectedEvent().getAsString("database_url");
        SynchronizationClient.getInstance().forceRedownloadDatabase(url); // the sync stops while it loads
        assertTrue(AppTestSupport.waitFor(() -> !SynchronizationClient.getInstance().isBigSyncing(), 30000));
        assertTrue("the cycle its end started finished", AppTestSupport.waitFor(() -> !manager.isSyncing(), 15000));
        AppTestSupport.pump(2000); // no task of that cycle is left to report

        // The second reload starts from a settled state, so isSyncing() right after it reflects
        // only this pending load.
        SynchronizationClient.getInstance().forceRedownloadDatabase(url);
        assertTrue("the second database load is pending", manager.isSyncing());
        assertTrue(AppTestSupport.waitFor(() -> !SynchronizationClient.getInstance().isBigSyncing(), 30000));
        assertTrue(AppTestSupport.waitFor(() -> !manager.isSyncing(), 15000));
    }
}
