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

import java.util.Map;
import java.util.concurrent.FutureTask;

import hub.HubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job I2: the event's game player is anonymous at first (its uuid and token stored encrypted),
 * merges with the user's player at sign-in (progress kept), reloads its progress after the guide
 * stopped, and is replaced by a new anonymous one at sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String EVENT = "evt-harbor-2026";
    private final HubServer hub = AppTestSupport.hub();

    @After
    public void restore() {
        SyncTestSupport.forgetUser(EVENT);
        for (Map<String, Object> player : hub.store().findAll("players", "user_oid", "usr-ada")) {
            hub.store().list("player_actions").removeIf(a -> player.get("uuid").equals(a.get("player_uuid")));
            hub.store().list("players").remove(player);
        }
    }

    private static String rawUuid(ContentResolver resolver) {
        try (Cursor c = resolver.query(GameContentProvider.getUri("player"), new String[]{"uuid"}, "event_oid = ?", new String[]{EVENT}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static int completed(ContentResolver resolver, String uuid, String trigger) {
        try (Cursor c = resolver.query(GameContentProvider.getUri("player_progress"), new String[]{"completed"},
                "player_uuid = ? and trigger_name = ?", new String[]{uuid, trigger}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void anonymousPlayerMergesReloadsAndClears() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        ContentResolver resolver = guide.getContentResolver();
        Player anonymous = Player.loadCurrentPlayer(resolver, EVENT);
        String anonymousUuid = anonymous.getUUID();
        assertNull(hub.store().find("players", "uuid", anonymousUuid).get("user_oid"));
        assertNotEquals("stored encrypted", anonymousUuid, rawUuid(resolver));
        assertEquals(anonymousUuid, new Player.SecurePlayer().decrypt("uuid", rawUuid(resolver)));

        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        assertTrue(AppTestSupport.waitFor(() -> hub.store().find("player_actions", "player_uuid", anonymousUuid) != null, 10000));

        SyncTestSupport.signIn(guide, "ada@example.com", "harbor123");
        assertTrue("merged", AppTestSupport.waitFor(() -> Player.getCurrentPlayer() != null
                && !anonymousUuid.equals(Player.getCurrentPlayer().getUUID()), 10000));
        String adaUuid = Player.getCurrentPlayer().getUUID();
        assertEquals("usr-ada", hub.store().find("players", "uuid", adaUuid).get("user_oid"));
        assertNull("the anonymous player is gone", hub.store().find("players", "uuid", anonymousUuid));
        assertEquals("its action moved to Ada", adaUuid, hub.store().find("player_actions", "trigger_name", "VIEW_SCHEDULE").get("player_uuid"));
        assertEquals(1, completed(resolver, adaUuid, "VIEW_SCHEDULE"));

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(guide); // marks the progress for reload
        assertNull(Player.getCurrentPlayer());
        int requests = hub.requestLog().size();
        // As the guide's tasks do, off the main thread (the game service answers through it).
        FutureTask<Boolean> reload = new FutureTask<>(() -> Player.loadCurrentPlayer(resolver, EVENT).reloadProgress(resolver, EVENT));
        new Thread(reload).start();
        AppTestSupport.waitFor(reload::isDone, 15000);
        assertTrue(reload.get());
        assertTrue(hub.requestLog().subList(requests, hub.requestLog().size()).toString().contains("/players/" + adaUuid));
        assertFalse("reloaded once", Player.getCurrentPlayer().reloadProgress(resolver, EVENT));

        AuthenticationHelper.logOut(guide, null);
        assertTrue("a new anonymous player", AppTestSupport.waitFor(() -> Player.getCurrentPlayer() != null
                && !adaUuid.equals(Player.getCurrentPlayer().getUUID()), 10000));
        assertEquals(0, completed(resolver, Player.getCurrentPlayer().getUUID(), "VIEW_SCHEDULE"));
    }
}
