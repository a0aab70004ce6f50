package com.pelnenix.bearing.widget;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertTrue;

/**
 * Job I3: viewing the schedule is a game action: the hub records it, its leaderboard shows the
 * player with the points of the achievement it completes, and the achievement pops up.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActionTest {

    @After
    public void restore() {
        SyncTestSupport.forgetUser("evt-harbor-2026");
        for (Map<String, Object> player : AppTestSupport.hub().store().findAll("players", "user_oid", "usr-ada")) {
            AppTestSupport.hub().store().list("player_actions").removeIf(a -> player.get("uuid").equals(a.get("player_uuid")));
            AppTestSupport.hub().store().list("players").remove(player);
        }
    }

    private static Fragment popup(GuideActivity guide) {
        return guide.getSupportFragmentManager().findFragmentByTag("AchievementDialogFragment");
    }

    @Test
    public void viewingTheScheduleEarnsFirstLook() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        SyncTestSupport.signIn(guide, "ada@example.com", "harbor123");
        AppTestSupport.pump(2000); // the anonymous player is merged into Ada's

        Navigator.getInstance().openUrl("nx://activities", guide);
        assertTrue("popup", AppTestSupport.waitFor(() -> popup(guide) != null, 15000));
        String texts = AppTestSupport.viewTexts(((DialogFragment) popup(guide)).getDialog().getWindow().getDecorView());
        assertTrue(texts, texts.contains("Off to a good start!"));

        try (InputStream in = new URL(AppTestSupport.hub().getBaseUrl() + "/game/games/evt-harbor-2026/leaderboard").openStream()) {
            String leaderboard = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(leaderboard, leaderboard.matches("(?s).*\"name\": ?\"Ada Lindqvist\", ?\"score\": ?100.*"));
        }
    }
}
