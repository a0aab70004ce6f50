/*
 * Checks that viewing the schedule and adding sessions are recorded as game actions and raise
 * achievement popups. The test signs a user in on the Harbor event and opens the activities URL.
 * It then waits for the achievement dialog and reads its text. After dismissing it, it registers
 * ADD_SESSION three times. Each time it first waits until the hub's store holds exactly that many
 * ADD_SESSION rows for the current player, then checks whether a popup appears.
 */
package com.pelnenix.bearing.widget;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Job I3: viewing the schedule is a game action: the hub records it, and an achievement pops up
 * when its last step is done.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActionTest {

    /**
     * JUnit runs this after every test, including one that fails, so the event and player keys
     * this test used are cleared before the next test.
     */
    @After
    public void restore() {
        SyncTestSupport.forgetUser("evt-harbor-2026");
        SyncTestSupport.forgetGamePlayer("usr-ada");
    }

    /**
     * Gives null while no achievement dialog is showing, so the waitFor conditions below can poll
     * it.
     */
    private static Fragment popup(GuideActivity guide) {
        return guide.getSupportFragmentManager().findFragmentByTag("AchievementDialogFragment");
    }

    @Test
    public void viewingTheScheduleEarnsFirstLook() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        SyncTestSupport.signIn(guide, "ada@example.com", "harbor123");
        AppTestSupport.pump(2000); // the anonymous player is merged into Ada's

        Navigator.getInstance().openUrl("nx://activities", guide);
        // waitFor gives false when the condition does not hold within 15 s, and the assert then
        // fails with the label "popup".
        assertTrue("popup", AppTestSupport.waitFor(() -> popup(guide) != null, 15000));
        // The texts of every view in the dialog's window, joined; they are printed as the failure
        // message if the phrase is missing.
        String texts = AppTestSupport.viewTexts(((DialogFragment) popup(guide)).getDialog().getWindow().getDecorView());
        assertTrue(texts, texts.contains("Off to a good start!"));

        // Planner needs three added sessions: only the last one pops up.
        ((DialogFragment) popup(guide)).dismiss();
        // Read once so that the lambda below counts only this player's rows in the hub store.
        String player = Player.getCurrentPlayer().getUUID();
        for (int i = 1; i <= 3; i++) {
            guide.registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
            // A copy of i, because the lambda needs an effectively final variable.
            int count = i;
            // Waits for the hub to hold i ADD_SESSION actions, so the popup check that follows
            // runs after the action has been recorded.
            assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.hub().store().findAll("player_actions", "player_uuid", player)
                    .stream().filter(a -> "ADD_SESSION".equals(a.get("trigger_name"))).count() == count, 10000));
            // For i = 1 and 2, waitFor must give false within 500 ms (no popup), and for i = 3 it
            // must give true within 10 s.
            assertEquals(i == 3, AppTestSupport.waitFor(() -> popup(guide) != null, i == 3 ? 10000 : 500));
        }
    }
}
