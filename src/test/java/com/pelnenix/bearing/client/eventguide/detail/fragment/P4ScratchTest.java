package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class P4ScratchTest {
    @After
    public void tearDown() { EventCompassTest.leaveEvent(); }

    static View find(View root, String text) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { View f = find(((ViewGroup) root).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
    static View row(View v) { while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) v = (View) v.getParent(); return v; }
    static void dump(GuideActivity guide, String tag) {
        Fragment f = EventCompassTest.center(guide);
        System.out.println("P4S " + tag + " center=" + f + " args=" + (f == null ? null : f.getArguments()) + " next=" + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
            + " :: " + (f == null || f.getView() == null ? "" : AppTestSupport.viewTexts(f.getView()).replace('\n', '|')));
    }

    @Test
    public void scratch() {
        ShadowLog.stream = System.out;
        Map<String, Object> asset = new HashMap<>();
        asset.put("oid", "ast-routing-slides"); asset.put("asset_type", "pdf"); asset.put("name", "Routing slides"); asset.put("caption", "Graph models");
        asset.put("entity_table_name", "activities"); asset.put("entity_record_oid", "act-routing"); asset.put("asset_path", "documents/ast-routing-slides.pdf");
        asset.put("asset_url", AppTestSupport.hub().getBaseUrl() + "/documents/evt-harbor-2026/ast-routing-slides.pdf");
        AppTestSupport.hub().changeRow("evt-harbor-2026", "assets", asset);
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=act-routing", guide);
        AppTestSupport.pump(1500); dump(guide, "routing");
        try { row(find(EventCompassTest.center(guide).getView(), "Graph models")).performClick(); } catch (Throwable t) { t.printStackTrace(System.out); }
        AppTestSupport.pump(3000); dump(guide, "pdf");
        Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=act-keynote", guide);
        AppTestSupport.pump(1500); dump(guide, "keynote");
        try { EventCompassTest.center(guide).getView().findViewById(R.id.session_detail_alert_banner_main_content).performClick(); } catch (Throwable t) { t.printStackTrace(System.out); }
        AppTestSupport.pump(2500); dump(guide, "banner");
        try { EventCompassTest.center(guide).getView().findViewById(R.id.view_session_detail_buttonbar_photo).performClick(); } catch (Throwable t) { t.printStackTrace(System.out); }
        AppTestSupport.pump(500); System.out.println("P4S camera " + shadowOf(guide).getNextStartedActivityForResult());
        System.out.println("P4S log " + AppTestSupport.hub().requestLog().subList(Math.max(0, AppTestSupport.hub().requestLog().size() - 30), AppTestSupport.hub().requestLog().size()));
    }
}
