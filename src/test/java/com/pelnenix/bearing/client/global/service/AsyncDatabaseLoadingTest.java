/*
 * Raises the event's schema version at the hub, together with a matching event setting and a
 * changed session name, then advances one sync cycle. Beforehand, the test waits for two read
 * notifications, saves a bookmark and adds an observer that records every state the sync handler's
 * observable reports. Afterwards it checks the recorded states, the new schema setting, the
 * changed name, the kept bookmark and the read counts. restoreHub removes the observer, sets the
 * hub back to schema 1 and clears its row changes.
 */
package com.pelnenix.bearing.client.global.service;

import android.os.Looper;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job G4: a full_database answer swaps in the hub's event database and keeps the user's own rows and read messages. */
@RunWith(RobolectricTestRunner.class)
public class AsyncDatabaseLoadingTest {

    private static final String EVENT = "evt-harbor-2026";
    /**
     * Every state value the observable reports, in arrival order; the assertions look for states 2
     * and 4 and their order.
     */
    private final List<Object> states = new ArrayList<>();
    private final Observer observer = (o, state) -> states.add(state);

    @After
    public void restoreHub() {
        SynchronizationClient.getInstance().getSyncHandler().getObservable().deleteObserver(observer);
        AppTestSupport.hub().store().getEvent(EVENT).put("schema_version", "1");
        AppTestSupport.hub().store().list("row_changes").clear();
    }

    @Test
    public void aNewSchemaAtTheHubBringsItsDatabaseAndKeepsTheUsersBookmarkAndReadMessages() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        Navigator.getInstance().openUrl("nx://notifications", guide);
        // Waiting until two notifications count as read fixes the read state that must survive the
        // database swap.
        assertTrue(AppTestSupport.waitFor(() -> Notification.NotificationState.READ.getCount() == 2, 10000));
        Bookmark bookmark = new Bookmark();
        bookmark.put("entity_table_name", "activities");
        bookmark.put("entity_record_oid", "act-keynote");
        bookmark.save();
        // The observer is added only after setup, so the recorded states belong to the sync cycle
        // below.
        SynchronizationClient.getInstance().getSyncHandler().getObservable().addObserver(observer);

        // The schema version changes both on the event record and in the event_settings row, and
        // schemaVersion must read 2 afterwards.
        AppTestSupport.hub().store().getEvent(EVENT).put("schema_version", "2");
        AppTestSupport.hub().changeRow(EVENT, "event_settings", SyncTestSupport.row("set-harbor-2026-schema", "attribute_value", "2"));
        AppTestSupport.hub().changeRow(EVENT, "activities", SyncTestSupport.row("act-keynote", "name", "Opening keynote: Data at sea"));
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);

        assertTrue(states.toString(), AppTestSupport.waitFor(() -> states.contains(4), 20000));
        // State 2 must have been reported before state 4.
        assertTrue(states.toString(), states.indexOf(2) < states.indexOf(4));
        assertEquals("2", EventSetting.settingValueForName("schemaVersion"));
        assertEquals("Opening keynote: Data at sea", SyncObject.findFirstByOid(Session.class, "act-keynote").getAsString("name"));
        // Exactly one bookmark for the keynote: the user's row is kept and not duplicated.
        assertEquals(1, SyncObject.findByCriteria(Bookmark.class, "entity_record_oid = ?", new String[]{"act-keynote"}, null).size());
        assertEquals(2, Notification.NotificationState.READ.getCount());
        assertEquals(0, Notification.NotificationState.UNREAD.getCount());
        // The notification sync date setting must still exist after the database swap.
        assertNotNull(EventSetting.settingValueForName("notificationLastSyncDate"));
    }
}
