/*
 * Follows the game player through an event's lifecycle against the in-process hub. An anonymous
 * player is created with its uuid stored encrypted in the game provider, and its actions reach the
 * hub. Sign-in merges it into the user's player, moving its actions and progress, while stopping
 * the activity drops the current player and marks progress for a single reload. Signing out gives
 * a fresh anonymous player with no progress. The teardown forgets the event user and the user's
 * game player, so later tests start anonymous.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.database.Cursor;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

import hub.HubServer;

import static org.junit.Assert.*;

/** Job I2: anonymous player (stored encrypted), merged at sign-in, progress reloaded, replaced at sign-out. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String EVENT = "evt-harbor-2026";
    private final HubServer hub = AppTestSupport.hub();

    @After
    public void restore() {
        SyncTestSupport.forgetUser(EVENT);
        SyncTestSupport.forgetGamePlayer("usr-ada");
    }

    /**
     * Returns the first matching row's value or null; try-with-resources closes the cursor on
     * every path.
     */
    private static String column(ContentResolver resolver, String table, String column, String where, String... args) {
        try (Cursor c = resolver.query(GameContentProvider.getUri(table), new String[]{column}, where, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void anonymousPlayerMergesReloadsAndClears() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        ContentResolver resolver = guide.getContentResolver();
        // Entering the event alone creates a player on the hub, and it has no user linked.
        String anonymous = Player.loadCurrentPlayer(resolver, EVENT).getUUID();
        assertNull(hub.store().find("players", "uuid", anonymous).get("user_oid"));
        // Reading the raw column through the provider shows the stored form, which must differ
        // from the uuid yet decrypt back to it.
        String raw = column(resolver, "player", "uuid", "event_oid = ?", EVENT);
        assertNotEquals("stored encrypted", anonymous, raw);
        assertEquals(anonymous, new Player.SecurePlayer().decrypt("uuid", raw));

        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        // Actions are sent asynchronously; the wait ends once the hub has the anonymous player's
        // action.
        assertTrue(AppTestSupport.waitFor(() -> hub.store().find("player_actions", "player_uuid", anonymous) != null, 10000));
        SyncTestSupport.signIn(guide, "ada@example.com", "harbor123");
        // Merging is asynchronous; it is complete once the current player's uuid differs from the
        // anonymous one.
        assertTrue("merged", AppTestSupport.waitFor(() -> Player.getCurrentPlayer() != null
                && !anonymous.equals(Player.getCurrentPlayer().getUUID()), 10000));
        String ada = Player.getCurrentPlayer().getUUID();
        assertEquals("usr-ada", hub.store().find("players", "uuid", ada).get("user_oid"));
        // After the merge, the anonymous player no longer exists on the hub, and its action now
        // belongs to the merged player.
        assertNull(hub.store().find("players", "uuid", anonymous));
        assertEquals("the action moved to Ada", ada, hub.store().find("player_actions", "trigger_name", "VIEW_SCHEDULE").get("player_uuid"));
        // Local progress follows the merge: the schedule trigger counts as completed once for the
        // merged player.
        assertEquals("1", column(resolver, "player_progress", "completed", "player_uuid = ? and trigger_name = ?", ada, "VIEW_SCHEDULE"));

        // Stopping the activity clears the current player, as the next assert shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(guide); // marks the progress for reload
        assertNull(Player.getCurrentPlayer());
        // The request log is sized before reloading, so only requests made by the reload are
        // searched.
        int requests = hub.requestLog().size();
        // Off the main thread, as the guide's tasks do: the game service answers through it.
        FutureTask<Boolean> reload = new FutureTask<>(() -> Player.loadCurrentPlayer(resolver, EVENT).reloadProgress(resolver, EVENT));
        new Thread(reload).start();
        AppTestSupport.waitFor(reload::isDone, 15000);
        assertTrue(reload.get());
        // The reload fetched the merged player from the hub by its uuid.
        assertTrue(hub.requestLog().subList(requests, hub.requestLog().size()).toString().contains("/players/" + ada));
        // A second reload of the same player returns false because progress is reloaded only once
        // after the mark.
        assertFalse("only once", Player.getCurrentPlayer().reloadProgress(resolver, EVENT));

        AuthenticationHelper.logOut(guide, null);
        // Signing out replaces the player asynchronously with a new one whose uuid differs.
        assertTrue("a new anonymous player", AppTestSupport.waitFor(() -> Player.getCurrentPlayer() != null
                && !ada.equals(Player.getCurrentPlayer().getUUID()), 10000));
        // The new player has the schedule trigger at zero, so no progress carries over.
        assertEquals("0", column(resolver, "player_progress", "completed", "player_uuid = ? and trigger_name = ?",
                Player.getCurrentPlayer().getUUID(), "VIEW_SCHEDULE"));
    }
}
