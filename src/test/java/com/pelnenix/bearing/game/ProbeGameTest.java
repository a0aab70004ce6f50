package com.pelnenix.bearing.game;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProbeGameTest {
    static void dump(android.app.Activity a, String t) {
        android.database.Cursor c = a.getContentResolver().query(com.pelnenix.bearing.game.content.GameContentProvider.getUri(t), null, null, null, null);
        System.out.println("=== " + t + ": " + (c == null ? "null" : android.database.DatabaseUtils.dumpCursorToString(c)));
    }
    @Test
    public void probe() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        ShadowLog.stream = System.out;
        Navigator.getInstance().openUrl("nx://game", guide);
        AppTestSupport.pump(3000);
        System.out.println("=== game: " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()));
        Navigator.getInstance().openUrl("nx://activities", guide);
        AppTestSupport.pump(5000);
        System.out.println("=== flags: " + com.pelnenix.bearing.client.ApplicationSettings.isFeatureEnabled("game") + " " + guide.getActiveEvent().featureEnabled(com.pelnenix.bearing.client.model.Event.Feature.GAME));
        dump(guide, "player"); dump(guide, "player_progress"); dump(guide, "achievements");
        guide.registerPlayerAction(com.pelnenix.bearing.game.model.PlayerAction.TriggerName.VIEW_SCHEDULE);
        AppTestSupport.pump(5000);
        dump(guide, "player_progress");
        System.out.println("=== frags: " + guide.getSupportFragmentManager().getFragments());
        for (String l : AppTestSupport.hub().requestLog()) System.out.println("=== req " + l);
        Navigator.getInstance().openUrl("nx://game", guide);
        AppTestSupport.pump(3000);
        System.out.println("=== game: " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()));
    }
}
