/*
 * Opens the game screen of the test event and reads each page of its pager, after seeding the hub
 * with a signed-in player on another device, one scored action and an extra empty category. The
 * helper waits until a page's view texts contain an expected string, then returns them for the
 * assertions. The hub store is shared, so the teardown removes the seeded player, the action and
 * the category.
 */
package com.pelnenix.bearing.game;

import android.support.v4.view.ViewPager;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hub.HubServer;
import hub.Json;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * Job I1: nx://game shows the hub's leaderboard, the player's progress and the rules of the game
 * the hub defines.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {

    private final HubServer hub = AppTestSupport.hub();
    @SuppressWarnings("unchecked")
    private final List<Object> categories = (List<Object>) ((Map<String, Object>) hub.store().getEvent("evt-harbor-2026").get("game")).get("categories");

    @After
    public void restore() {
        // Rows are matched by uuid and category uid, so only what this test seeded is removed.
        hub.store().list("players").removeIf(p -> "ply-ben-test".equals(p.get("uuid")));
        hub.store().list("player_actions").removeIf(a -> "ply-ben-test".equals(a.get("player_uuid")));
        categories.removeIf(c -> "cat-guide".equals(Json.obj(c).get("uid")));
    }

    private static String page(GuideActivity guide, ViewPager pager, int position, String expected) {
        // Jumps without smooth scrolling so the page's views are built right away.
        pager.setCurrentItem(position, false);
        // A one-element array lets the lambda keep the last texts it read.
        String[] texts = {""};
        // The wait result is ignored, so on a timeout the last texts are still returned and appear
        // in the failing assertion's message.
        AppTestSupport.waitFor(() -> (texts[0] = AppTestSupport.viewTexts(guide.getWindow().getDecorView())).contains(expected), 10000);
        return texts[0];
    }

    @Test
    public void theGameScreenShowsLeaderboardProgressAndRules() {
        // Ben, signed in on another device, viewed the schedule: 100 points.
        hub.store().add("players", SyncTestSupport.row("ply-ben", "uuid", "ply-ben-test", "event_oid", "evt-harbor-2026", "user_oid", "usr-ben"));
        // One VIEW_SCHEDULE action for the seeded player, which the existing comment scores at 100
        // points.
        hub.store().add("player_actions", SyncTestSupport.row("pa-ben", "uuid", "pa-ben-test", "event_oid", "evt-harbor-2026",
                "player_uuid", "ply-ben-test", "trigger_name", "VIEW_SCHEDULE"));
        categories.add(Json.map("uid", "cat-guide", "name", "Guide", "position", 4)); // no achievements yet
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        // Navigation by URL puts the game screen in the guide's center slot, which the last assert
        // checks by tag.
        Navigator.getInstance().openUrl("nx://game", guide);
        // The pager is inflated asynchronously, so the test waits up to 5 seconds before looking
        // it up.
        AppTestSupport.waitFor(() -> guide.findViewById(R.id.game_pager) != null, 5000);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.game_pager);

        String leaderboard = page(guide, pager, 0, "Ben Okafor");
        assertTrue(leaderboard, leaderboard.contains("Ben Okafor") && leaderboard.contains("100"));
        // Page 1 is the player's own progress; the expected text must be present before the fuller
        // check runs.
        String progress = page(guide, pager, 1, "0/7");
        assertTrue(progress, progress.contains("0/7") && progress.contains("0/4") && progress.contains("Explorer") && progress.contains("Networker"));
        // Page 2 lists the rule actions with their point values and trigger counts.
        String rules = page(guide, pager, 2, "First look (+100)");
        assertTrue(rules, rules.contains("First look (+100)") && rules.contains("view schedule x1"));
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof GameFragment);
    }
}
