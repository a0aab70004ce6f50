package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.AlertDialog;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class P1ScratchTest {
    @Test
    public void explore() throws Exception {
        EventDirectoryController dir = AppTestSupport.startApp();
        System.out.println("P1 cache garden: " + EventCache.getInstance().getEvent("evt-garden-2026"));
        JSONObject rec = EventCache.getInstance().getEvent("evt-garden-2026");
        String hubUrl = AppTestSupport.hub().getBaseUrl();
        int port = Integer.parseInt(hubUrl.substring(hubUrl.lastIndexOf(':') + 1));
        if (System.getProperty("p1.stop") != null) AppTestSupport.hub().stop();
        else rec.put("database_url", hubUrl + "/downloads/evt-nowhere/database.zip");
        System.out.println("P1 click: " + AppTestSupport.clickEvent(dir, "Garden & Landscape Expo"));
        final Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("P1 dialog: " + d + " showing " + (d != null && d.isShowing()));
        if (d instanceof ProgressDialog) System.out.println("P1 msg " + shadowOf((AlertDialog) d).getMessage());
        final StringBuilder seen = new StringBuilder();
        AppTestSupport.waitFor(() -> {
            if (d instanceof ProgressDialog) seen.append(((ProgressDialog) d).getProgress()).append(',');
            Event e = SyncObject.findFirstByOid(Event.class, "evt-garden-2026");
            return !d.isShowing();
        }, 60000);
        System.out.println("P1 progress " + seen);
        System.out.println("P1 started " + shadowOf(dir).getNextStartedActivity());
        if (System.getProperty("p1.stop") != null) AppTestSupport.hub().start(port);
        System.out.println("P1 event " + SyncObject.findFirstByOid(Event.class, "evt-garden-2026").isDownloaded());
        System.out.println("P1 log " + AppTestSupport.hub().requestLog());
        Dialog last = ShadowDialog.getLatestDialog();
        System.out.println("P1 last dialog " + last + " " + (last instanceof AlertDialog ? shadowOf((AlertDialog) last).getMessage() : ""));
    }
}
