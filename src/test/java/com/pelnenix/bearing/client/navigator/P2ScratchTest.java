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

    static String next() {
        android.content.Intent i = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? "none" : i.toString() + " extras=" + (i.getExtras() == null ? null : i.getExtras().keySet() + " " + i.getExtras());
    }

    @Test
    public void deeplinks() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("cc://eventguide.example/GOz5rjFBqK/evt-harbor-2026/customList?listName=partners&title=Partners"));
        view.setClass(org.robolectric.RuntimeEnvironment.getApplication(), com.pelnenix.bearing.GlobalNavigationReceiver.class); org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(view);
        AppTestSupport.pump(500);
        android.app.Activity next = AppTestSupport.launchStartedActivity();
        System.out.println("P2DL next=" + next + " intent=" + (next == null ? null : next.getIntent().getExtras()));
        AppTestSupport.pump(2000);
        if (next instanceof GuideActivity) {
            GuideActivity g2 = (GuideActivity) next;
            System.out.println("P2DL center=" + g2.getSupportFragmentManager().findFragmentByTag("centerFragment") + " :: " + AppTestSupport.viewTexts(g2.getWindow().getDecorView()).replace('\n', '|'));
        }
        // launch intent
        com.pelnenix.bearing.client.model.Event event = com.pelnenix.bearing.client.model.Event.getSelectedEvent();
        android.os.Bundle extra = new android.os.Bundle();
        extra.putString("source", "push");
        android.content.Intent launch = Navigator.getInstance().getEventLaunchIntent(org.robolectric.RuntimeEnvironment.getApplication(), event, "nx://detail?tableName=activities&oid=act-keynote", -1, extra, false);
        android.app.Activity splash = AppTestSupport.launch(com.pelnenix.bearing.client.global.controller.SplashController.class, launch);
        android.app.Activity g3 = AppTestSupport.launchStartedActivity();
        AppTestSupport.pump(2000);
        android.support.v4.app.Fragment f = ((GuideActivity) g3).getSupportFragmentManager().findFragmentByTag("centerFragment");
        System.out.println("P2DL3 center=" + f + " args=" + f.getArguments() + " :: " + AppTestSupport.viewTexts(g3.getWindow().getDecorView()).replace('\n', '|'));
    }

    static boolean clickText(View root, String text) {
        View v = findText(root, text);
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v != null && v.performClick();
    }

    static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View f = findText(((android.view.ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    static android.support.v7.app.AlertDialog dialog(GuideActivity g) {
        android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment) g.getSupportFragmentManager().findFragmentByTag("access_dialog");
        return d == null || d.getDialog() == null ? null : (android.support.v7.app.AlertDialog) d.getDialog();
    }

    @Test
    public void access() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Garden & Landscape Expo");
        System.out.println("P2AC home " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()).replace('\n', '|'));
        System.out.println("P2AC click " + clickText(guide.getWindow().getDecorView(), "Members' notes"));
        AppTestSupport.pump(1500);
        android.support.v7.app.AlertDialog d = dialog(guide);
        System.out.println("P2AC dialog " + (d == null ? null : AppTestSupport.viewTexts(d.getWindow().getDecorView()).replace('\n', '|')));
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.pump(500);
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(guide); in.callActivityOnStop(guide);
        android.app.Activity auth = AppTestSupport.launchStartedActivity();
        System.out.println("P2AC auth " + auth);
        ((android.widget.EditText) auth.findViewById(R.id.auth_email)).setText("cleo@example.com");
        ((android.widget.EditText) auth.findViewById(R.id.auth_password)).setText("preview!");
        auth.findViewById(R.id.auth_sign_in).performClick();
        AppTestSupport.waitFor(() -> auth.isFinishing(), 10000);
        in.callActivityOnRestart(guide); in.callActivityOnStart(guide); in.callActivityOnResume(guide);
        AppTestSupport.pump(2000);
        d = dialog(guide);
        System.out.println("P2AC dialog2 " + (d == null ? null : AppTestSupport.viewTexts(d.getWindow().getDecorView()).replace('\n', '|')));
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.pump(3000);
        System.out.println("P2AC hub " + AppTestSupport.hub().store().list("attendees"));
        System.out.println("P2AC center " + guide.getSupportFragmentManager().findFragmentByTag("centerFragment"));
        System.out.println("P2AC onlist " + NavigationAccessController.isUserOnAttendeeList());
    }

    @Test
    public void urls() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        java.util.Map<String, Object> asset = new java.util.HashMap<>();
        asset.put("oid", "ast-guide"); asset.put("asset_type", "pdf"); asset.put("name", "Visitor guide"); asset.put("caption", "Maps and hours");
        AppTestSupport.hub().changeRow("evt-harbor-2026", "assets", asset);
        String pdf = AppTestSupport.hub().getBaseUrl() + "/documents/evt-harbor-2026/ast-guide.pdf";
        String[] urls = {pdf, "nx://survey?external_id=5103&oid=srv-booth-leads", "nx://notes", "nx://authentication", "nx://userEdit/?url=profile", "http://example.com/page", "mailto:a@example.com?cc=b@example.com&bcc=c@example.com&subject=Hello%20there&body=See%20you",
                "tel:+4612345", "nx://survey?external_id=5101&oid=srv-keynote-poll", "nx://map", "nx://detail?tableName=maps&oid=map-hall-a&locationOids=loc-dock-room",
                "nx://detail?tableName=locations&oid=loc-loft", "nx://mapToMappable?tableName=activities&oid=act-keynote", "nx://nosuchscreen", "nx://debug", "nx://geoMap?tableName=maps&oid=map-city"};
        for (String url : urls) {
            try {
                boolean r = Navigator.getInstance().openUrl(url, guide);
                AppTestSupport.pump(1500);
                System.out.println("P2URL " + url + " type=" + NavigationType.typeForUrl(url) + " -> " + r + " center=" + guide.getSupportFragmentManager().findFragmentByTag("centerFragment") + " next=" + next()
                        + " :: " + AppTestSupport.viewTexts(guide.getSupportFragmentManager().findFragmentByTag("centerFragment").getView()).replace('\n', '|'));
            } catch (Throwable t) {
                System.out.println("P2URL " + url + " FAILED");
                t.printStackTrace(System.out);
            }
        }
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
