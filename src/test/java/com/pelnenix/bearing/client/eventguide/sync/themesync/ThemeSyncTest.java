/*
 * Edits the event's record and its theme row at the hub, then advances the main looper 60 s so the
 * next sync cycle runs. It waits until the app has broadcast a theme update, downloaded the custom
 * image and stored the new event name, then checks that the new colour is served through the app's
 * resources. A second test stops the running sync and runs one EventSync directly. Its Messenger's
 * main-looper handler reads the stored event name at the moment the sync reports done. restore()
 * puts the name back, clears the hub's row changes and drops the cached theme.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.widget.GuideActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job G5: the event's record and its theme (colours, images) follow the hub after one sync cycle. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSyncTest {

    private static final String EVENT = "evt-harbor-2026";

    /**
     * The event record as the hub stores it, nested under the "event" key; edits made through this
     * map are what the event sync downloads.
     */
    private static Map<String, Object> event() {
        @SuppressWarnings("unchecked")
        Map<String, Object> event = (Map<String, Object>) AppTestSupport.hub().store().getEvent(EVENT).get("event");
        return event;
    }

    @After
    public void restore() {
        event().put("name", "Harbor Tech Summit 2026");
        AppTestSupport.hub().store().list("row_changes").clear();
        Theme.getEventTheme().delete(); // the cached theme falls back to the one unpacked with the event
        // Reloading the cached theme JSON makes later tests read the restored theme instead of the
        // one this test set.
        Theme.refreshCachedThemeJson();
    }

    @Test
    public void eventAndThemeChangesAtTheHubReachTheApp() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        // Counts com.pelnenix.themeUpdated broadcasts; any count above zero shows the theme change
        // was applied.
        AtomicInteger themeUpdates = new AtomicInteger();
        LocalBroadcastManager.getInstance(guide).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                themeUpdates.incrementAndGet();
            }
        }, new IntentFilter("com.pelnenix.themeUpdated"));

        event().put("name", "Harbor Tech Summit 2026 (Pier 9)");
        event().put("updated_at", Instant.now().toString()); // the edit is newer than the app's last event sync
        // The same image JSON is passed to ThemedLoadable below, so exists() checks the file for
        // exactly this entry.
        JSONObject image = new JSONObject().put("url", AppTestSupport.hub().getBaseUrl()
                + "/downloads/theme-assets_crowdc/harbor/{bucket}/schedule.png").put("custom", true);
        JSONObject theme = new JSONObject().put("theme", new JSONObject()
                .put("colors", new JSONObject().put("list_section_header_base", new JSONObject().put("value", "#AA0000")))
                .put("images", new JSONObject().put("schedule", image)));
        // The theme travels as a JSON string in the themes row whose oid is "theme-" plus the
        // event oid.
        AppTestSupport.hub().changeRow(EVENT, "themes", SyncTestSupport.row("theme-" + EVENT, "theme_json", theme.toString()));

        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        ThemedLoadable loadable = new ThemedLoadable(image);
        // All three must hold together: a broadcast was received, the image is on disk and the
        // selected event carries the new name.
        assertTrue(AppTestSupport.waitFor(() -> themeUpdates.get() > 0 && loadable.exists()
                && "Harbor Tech Summit 2026 (Pier 9)".equals(Event.getSelectedEvent().getName()), 15000));
        // The colour resource now returns the theme's #AA0000, so themed colours are read through
        // the app's resources.
        assertEquals(Color.parseColor("#AA0000"), guide.getResources().getColor(R.color.list_section_header_base));
    }

    @Test
    public void theEventSyncReportsDoneOnceTheEventIsStored() throws Exception {
        AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        SynchronizationClient.getInstance().stopSync(); // only this event sync runs
        event().put("name", "Harbor Tech Summit 2026 (Pier 9)");
        event().put("updated_at", Instant.now().toString());
        // A one-element array lets the handler lambda record the name it saw; it stays null until
        // the done message arrives.
        String[] nameWhenDone = {null};
        // The handler runs on the main looper when EventSync sends its message, so it reads
        // whatever event is stored at that moment.
        new EventSync(new AtomicBoolean()).sync(new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            nameWhenDone[0] = Event.getSelectedEvent().getName();
            return true;
        })));
        assertTrue(AppTestSupport.waitFor(() -> nameWhenDone[0] != null, 15000));
        // Seeing the new name proves the event was stored before the done message was sent.
        assertEquals("Harbor Tech Summit 2026 (Pier 9)", nameWhenDone[0]);
    }
}
