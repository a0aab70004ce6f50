/*
 * Checks the session page's reminder button from start to finish: picking an interval creates a
 * reminder and schedules its alarm, and a second pick updates both. The remind helper taps the
 * button, reads the dialog title and clicks an interval item. Each pick is then checked against
 * the stored Reminder, Robolectric's shadow AlarmManager and the button's checked state. Finally
 * the test runs the alarm's receiver by hand and reads the notification it posts.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.view.CustomToggleButton;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job D4: the reminder button of the session page: the chosen interval sets the reminder and its
 * alarm, a second choice moves both, the page shows the reminder, and the alarm posts the
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionDetailReminderDialogFragTest {

    /**
     * Leaves the event so that reminders, alarms and the open page do not carry over into other
     * tests.
     */
    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    /** Taps the reminder button and picks the interval; returns the dialog's title. */
    private static String remind(Fragment page, int interval) {
        // The button must exist on the page's view, so the page must have been laid out first.
        page.getView().findViewById(R.id.view_session_detail_buttonbar_reminder).performClick();
        AppTestSupport.pump(200);
        // The dialog is taken as the latest AlertDialog shown, which is the one the tap just
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is read before an item is clicked, while the dialog is still showing.
        String title = String.valueOf(shadowOf(dialog).getTitle());
        shadowOf(dialog).clickOnItem(interval);
        // Gives the choice time to store the reminder and set the alarm before the caller checks
        // them.
        AppTestSupport.pump(200);
        return title;
    }

    @Test
    public void pickedIntervalSetsAndMovesTheReminderAlarm() {
        // Opens the event without signing in; reminders here do not need a user.
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        // Opens the detail page straight from its URL, by table name and object id.
        Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=act-closing", guide);
        // Waits for the center fragment to be the session page and for its reminder button to
        // appear.
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof SessionDetailFragment
                && guide.findViewById(R.id.view_session_detail_buttonbar_reminder) != null, 5000));
        Fragment page = EventCompassTest.center(guide);
        Session closing = SyncObject.findFirstByOid(Session.class, "act-closing");
        // The shadow AlarmManager records alarms instead of firing them, so the test can read
        // their trigger times.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

        assertEquals("Reminder - 5 minutes before", remind(page, 2));
        // Looks the reminder up from the session it belongs to, so it finds the one the dialog
        // created.
        Reminder reminder = Reminder.reminderForRemindable(closing);
        // 15 * 60000 ms is 900000 ms, that is fifteen minutes before the session starts.
        assertEquals(closing.getStartDatetime().getTime() - 15 * 60000L, reminder.getFireDate().getTime());
        // The next alarm must trigger at exactly the reminder's fire date.
        assertEquals(reminder.getFireDate().getTime(), alarms.getNextScheduledAlarm().triggerAtTime);
        // After the pick the button shows as checked, which is how the page displays a set
        // reminder.
        assertTrue(((CustomToggleButton) page.getView().findViewById(R.id.view_session_detail_buttonbar_reminder)).isChecked());

        // Changing it to one hour moves the same reminder and its alarm.
        assertEquals("Reminder - 15 minutes before", remind(page, 4));
        // Loads every Reminder, using null criteria.
        List<Reminder> reminders = SyncObject.findByCriteria(Reminder.class, null);
        // Still one reminder, so the second pick updated the existing one instead of adding
        // another.
        assertEquals(1, reminders.size());
        // 3600000 ms is one hour before the start.
        assertEquals(closing.getStartDatetime().getTime() - 3600000L, reminders.get(0).getFireDate().getTime());
        // Still one scheduled alarm, so the earlier one was replaced rather than kept next to the
        // new one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The alarm goes off: the reminder notification shows the session.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Calls the receiver directly with the intent saved in the alarm's PendingIntent, as the
        // system would when the alarm goes off.
        new ReminderManager.AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) ((Application) RuntimeEnvironment.getApplication()).getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the notification's title extra, which carries the session name.
        assertEquals("Closing panel", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
