package com.pelnenix.bearing.client.eventguide.sync;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.HashMap;
import java.util.Map;

import hub.Store;

/** Shared steps of the sync and game tests. */
public final class SyncTestSupport {

    private SyncTestSupport() { }

    /**
     * Signs in on the app's sign-in screen and returns to the event guide; the sign-in screen is no
     * event screen, so sync stopped while it showed and runs again with the guide.
     */
    public static void signIn(GuideActivity guide, String email, String password) {
        EventCompassTest.signIn(guide, email, password);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(guide);
    }

    /** Forgets the signed-in user kept in memory (for @After: the User singleton outlives the test). */
    public static void forgetUser(String eventOid) {
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearAppAccessToken();
    }

    /** Removes the user's game players and their actions from the hub stand-in. */
    public static void forgetGamePlayer(String userOid) {
        Store store = AppTestSupport.hub().store();
        for (Map<String, Object> player : store.findAll("players", "user_oid", userOid)) {
            store.list("player_actions").removeIf(a -> player.get("uuid").equals(a.get("player_uuid")));
            store.list("players").remove(player);
        }
    }

    /** A row for HubServer.changeRow: oid, then field/value pairs. */
    public static Map<String, Object> row(String oid, String... fieldsAndValues) {
        Map<String, Object> row = new HashMap<>();
        row.put("oid", oid);
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }
}
