package com.pelnenix.bearing.client.navigator;

import android.view.View;
import android.widget.ExpandableListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class P2ScratchTest {
    static ExpandableListView drawer(GuideActivity g) {
        View root = g.getSupportFragmentManager().findFragmentByTag("drawerFragmentPhone").getView();
        return (ExpandableListView) root;
    }

    static String dump(GuideActivity g) {
        ExpandableListView l = drawer(g);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            sb.append(AppTestSupport.viewTexts(l.getAdapter().getView(i, null, l)).replace('\n', ' ')).append('|');
        }
        return sb.toString();
    }

    static boolean click(GuideActivity g, String text) {
        ExpandableListView l = drawer(g);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            if (AppTestSupport.viewTexts(v).trim().equals(text)) {
                return l.performItemClick(v, i, l.getAdapter().getItemId(i));
            }
        }
        return false;
    }

    static String counts() {
        StringBuilder sb = new StringBuilder();
        for (String t : new String[]{"bookmarks", "compass_items", "ratings", "contacts", "reminders", "schedule_items", "notifications", "user_groups", "attendees"}) {
            android.database.Cursor c = com.pelnenix.bearing.client.util.db.StorageManager.getInstance().getDatabaseQueryHelper().rawQuery(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT, "select count(*) from " + t, null);
            c.moveToFirst();
            sb.append(t).append('=').append(c.getInt(0)).append(' ');
            c.close();
        }
        return sb.toString();
    }

    @Test
    public void explore() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        System.out.println("P2HOME " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()).replace('\n', '|'));
        System.out.println("P2DRAWER " + dump(guide));
        System.out.println("P2CLICK " + click(guide, "Sign in"));
        AppTestSupport.pump(500);
        android.app.Activity auth = AppTestSupport.launchStartedActivity();
        System.out.println("P2AUTH " + auth);
        ((android.widget.EditText) auth.findViewById(R.id.auth_email)).setText("ada@example.com");
        ((android.widget.EditText) auth.findViewById(R.id.auth_password)).setText("harbor123");
        auth.findViewById(R.id.auth_sign_in).performClick();
        System.out.println("P2SIGNED " + AppTestSupport.waitFor(com.pelnenix.bearing.client.account.AuthenticationHelper::isAuthenticated, 10000));
        AppTestSupport.pump(2000);
        System.out.println("P2DRAWER2 " + dump(guide));
        AppTestSupport.pump(3000);
        System.out.println("P2USER " + AppTestSupport.viewTexts(guide.findViewById(R.id.cc_event_extras_user_info_container)));
        com.pelnenix.bearing.game.model.Player p = com.pelnenix.bearing.game.model.Player.getCurrentPlayer();
        System.out.println("P2PLAYER " + (p == null ? null : p.getAccessToken() + " anon=" + p.getAnonymousAccessToken()));
        System.out.println("P2HUBPLAYERS " + AppTestSupport.hub().store().list("players"));
        System.out.println("P2COUNTS " + counts());
        System.out.println("P2SETTINGS " + com.pelnenix.bearing.client.model.AppSetting.settingValueForName("loginToSyncBookmarks"));
        System.out.println("P2CLICKOUT " + click(guide, "Sign out"));
        AppTestSupport.pump(3000);
        System.out.println("P2AUTHAFTER " + com.pelnenix.bearing.client.account.AuthenticationHelper.isAuthenticated());
        System.out.println("P2DRAWER3 " + dump(guide));
        System.out.println("P2COUNTS3 " + counts());
        System.out.println("P2USER3 " + guide.findViewById(R.id.cc_event_extras_user_info_container).getVisibility());
        System.out.println("P2HUBPLAYERS3 " + AppTestSupport.hub().store().list("players"));

    }
}
