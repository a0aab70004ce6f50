/*
 * Drives the notifications screen end to end. A message is published at the hub, a reminder with a
 * fire date a minute in the past is saved locally, and the screen is opened through its URL. The
 * test checks that the unread message sits above the "Earlier" header and that showing it marks it
 * read. It also checks that a long-press followed by the action-mode delete removes the reminder.
 * On reopening, the message must appear below the header, and a tap must navigate to the message's
 * URL. The helpers open and row find the fragment's list and its rows by their visible texts.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.view.View;
import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.model.list.EventNotificationsModel;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job F2: the notifications screen lists the hub's messages, marks them read, opens them and deletes reminders. */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationsTest {

    /**
     * Opens the screen by URL and waits up to 10 s until the centre fragment is the notifications
     * fragment and its model reports loaded, since the fragment can be in place before its data
     * is. The short pump gives queued work time to run before the list is returned.
     */
    private static ListView open(GuideActivity guide) {
        Navigator.getInstance().openUrl("nx://notifications", guide);
        AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof EventNotificationsFragment
                && ((EventNotificationsFragment) EventCompassTest.center(guide)).getModel().isLoaded(), 10000);
        AppTestSupport.pump(300);
        return ((EventNotificationsFragment) EventCompassTest.center(guide)).getListView();
    }

    /** The position of the first row whose texts contain the text, or -1. */
    private static int row(ListView list, String text) {
        // Each row's view is built fresh from the adapter rather than read from the list's
        // children, so rows outside the visible area are found too. The first match wins, so a
        // text shared by two rows yields the upper one.
        for (int i = 0; i < list.getCount(); i++) {
            if (AppTestSupport.viewTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        // Callers compare positions, so an absent text gives -1, which lies before every row.
        return -1;
    }

    /**
     * Leaves the event after each test so the next one starts outside it.
     */
    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void messagesFromTheHubAreShownReadOpenedAndRemindersDeleted() {
        // publishNotification returns the hub's record as a map; its "oid" entry is used below to
        // find the local copy of the notification.
        Map<String, Object> sent = AppTestSupport.hub().publishNotification("evt-harbor-2026",
                "Routing talk moved to the Dock Room", "nx://detail?tableName=activities&oid=act-routing");
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        Reminder reminder = new Reminder();
        reminder.setOid("rem-keynote");
        reminder.setEntityTableName("activities");
        reminder.setEntityRecordOid("act-keynote");
        // A fire date 60000 ms in the past makes the reminder already due; its row is later found
        // by the text "Opening keynote".
        reminder.setFireDate(new Date(System.currentTimeMillis() - 60000));
        reminder.save();

        ListView list = open(guide);
        int message = row(list, "Routing talk moved to the Dock Room");
        assertTrue(message >= 0);
        // Both lookups scan the whole adapter; unread items must sit above the "Earlier" header.
        assertTrue("unread messages come before the earlier ones", message < row(list, "Earlier"));
        Notification stored = SyncObject.findFirstByOid(Notification.class, (String) sent.get("oid"));
        assertTrue("shown messages are marked read", stored.isRead());
        // Once the list has been shown, no notification is left in the unread state, so the count
        // is 0.
        assertEquals(0, Notification.NotificationState.UNREAD.getCount());

        // Long-press selects the reminder; the action mode's delete removes it.
        int reminderRow = row(list, "Opening keynote");
        View reminderView = list.getAdapter().getView(reminderRow, null, list);
        // The listener is called directly with an adapter-built view, using the position as the id
        // as well, so no laid-out child is needed.
        list.getOnItemLongClickListener().onItemLongClick(list, reminderView, reminderRow, reminderRow);
        AppTestSupport.pump(300);
        // Published after the selection but before the delete, so it should be the only unread
        // item when the list reloads.
        AppTestSupport.hub().publishNotification("evt-harbor-2026", "Lunch is served on deck 2", null);
        guide.findViewById(R.id.action_delete).performClick();
        AppTestSupport.pump(1000);
        assertNull(SyncObject.findFirstByOid(Reminder.class, "rem-keynote"));
        // The list reloads after the delete; only the message that came in since is new to it.
        List<EventNotification> unread = ((EventNotificationsModel<?>) ((EventNotificationsFragment) EventCompassTest.center(guide)).getModel()).getUnreadItems();
        // If the unread list does not hold exactly one item, its string form is compared instead,
        // so a failure shows what was there.
        assertEquals("Lunch is served on deck 2", unread.size() == 1 ? unread.get(0).getEventMessage() : String.valueOf(unread));

        // Opened again, the message is among the earlier ones; a tap opens its URL.
        list = open(guide);
        message = row(list, "Routing talk moved to the Dock Room");
        assertTrue(message > row(list, "Earlier"));
        assertEquals(-1, row(list, "Opening keynote"));
        list.performItemClick(list.getAdapter().getView(message, null, list), message, message);
        // The opened detail is recognised by its fragment arguments containing the activity oid
        // from the notification's URL. The result of waitFor is not used here, so the next line
        // asserts the same condition.
        AppTestSupport.waitFor(() -> String.valueOf(EventCompassTest.center(guide).getArguments()).contains("act-routing"), 5000);
        assertTrue(String.valueOf(EventCompassTest.center(guide).getArguments()).contains("act-routing"));
    }
}
