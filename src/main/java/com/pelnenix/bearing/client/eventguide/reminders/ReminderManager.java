/*
 * Creates, updates and removes session reminders, each stored as a Reminder row and backed by an
 * AlarmManager alarm. dialogSelectedOptionAtIndexWithRemindable turns a dialog choice into a fire
 * date, saves the row and sets the alarm, while removeReminder and removeAllAlarmsForLogOut cancel
 * alarms. Setting and cancelling both go through pendingIntent, which builds the broadcast intent
 * from the reminder's oid, so a cancel matches the alarm set earlier. When the alarm goes off,
 * AlarmReceiver posts a notification whose tap launches the app with the session's detail link.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the user's session reminders: a row in the reminders table and an AlarmManager alarm that
 * shows a notification at the reminder's fire date. Tapping the notification opens the session.
 */
public class ReminderManager {
    /**
     * Also used as the notification tag when the fired intent carries no data.
     */
    private static final String TAG = ReminderManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_REMINDERS;

    /**
     * Minutes before the start for each entry of R.array.my_schedule_event_reminder_intervals.
     */
    static final int[] INTERVAL_MINUTES = {5, 10, 15, 30, 60};

    private static final String CHANNEL_ID = "reminders";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_URL = "nxUrl";

    /**
     * The application context when there is one, so the manager does not hold on to an activity
     * and its alarms and pending intents use a long-lived context.
     */
    private final Context context;

    public ReminderManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Applies the reminder interval chosen in the reminder dialog.
     *
     * @return true when a reminder was created or updated; an index outside the intervals removes
     *         the reminder and gives false
     */
    public boolean dialogSelectedOptionAtIndexWithRemindable(int index, IRemindable remindable, TrackedParameterContext actionContext) {
        if (remindable == null) {
            throw new IllegalArgumentException("no remindable");
        }
        // Any index outside 0..4, for example -1, means no reminder, so an existing one is deleted
        // and false is returned.
        if (index < 0 || index >= INTERVAL_MINUTES.length) {
            removeReminder(remindable);
            return false;
        }
        Date start = remindable.getStartDatetime();
        if (start == null) {
            throw new IllegalArgumentException("remindable has no start");
        }
        // A reminder found by reminderForRemindable is reused with its oid, and therefore its
        // alarm intent, so choosing a new interval replaces the alarm instead of adding a second
        // one.
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        if (reminder == null) {
            reminder = new Reminder();
            reminder.setOid(UUID.randomUUID().toString());
            reminder.setEntityTableName(remindable.getTableName());
            reminder.setEntityRecordOid(remindable.getOid());
        }
        reminder.setStartDatetime(start);
        // Example: a start of 10:00 with index 2 (15 minutes) gives 10:00 minus 15 * 60000 ms,
        // which is 9:45; the long literal keeps the multiplication in long arithmetic.
        reminder.setFireDate(new Date(start.getTime() - INTERVAL_MINUTES[index] * 60000L));
        reminder.setTitle(remindable.getReminderTitle());
        reminder.setReminderText(remindable.getReminderText());
        reminder.setUpdatedBy("C");
        reminder.save();
        // The alarm uses RTC_WAKEUP, so a fire date already in the past makes it go off at once.
        setAlarm(reminder);
        if (DEBUG) {
            CCLogger.log(TAG, "reminder for " + remindable.getOid() + " fires at " + reminder.getFireDate());
        }
        return true;
    }

    /**
     * Deletes the remindable's reminder and cancels its alarm.
     */
    public boolean removeReminder(IRemindable remindable) {
        // Gives false when there is no reminder or when delete reports no affected rows; the alarm
        // is cancelled before the row is deleted.
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        if (reminder == null) {
            return false;
        }
        cancelAlarm(reminder);
        return reminder.delete() > 0;
    }

    /**
     * Cancels the alarms of every stored reminder (their rows are emptied by the logout cleanup).
     */
    public void removeAllAlarmsForLogOut() {
        try {
            // A null criteria loads every reminder row; a RuntimeException is only logged as a
            // warning, so logout goes on.
            List<Reminder> reminders = SyncObject.findByCriteria(Reminder.class, null);
            for (Reminder reminder : reminders) {
                cancelAlarm(reminder);
            }
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "removeAllAlarmsForLogOut", "no reminders to cancel: " + e.getMessage());
        }
    }

    private void setAlarm(Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getFireDate().getTime(), pendingIntent(reminder));
    }

    private void cancelAlarm(Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(reminder));
    }

    private PendingIntent pendingIntent(Reminder reminder) {
        // The explicit component makes the broadcast reach AlarmReceiver.
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The data makes each reminder's intent distinct for the alarm manager.
        intent.setData(Uri.parse("reminder://" + reminder.getOid()));
        intent.putExtra(EXTRA_TITLE, reminder.getTitle());
        intent.putExtra(EXTRA_TEXT, reminder.getReminderText());
        intent.putExtra(EXTRA_URL, Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", reminder.getEntityTableName())
                .appendQueryParameter("oid", reminder.getEntityRecordOid()).build().toString());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows the reminder notification when its alarm goes off.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The launcher intent of this package opens the app; if there is none, an empty intent
            // is used so the notification is still built.
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (open == null) {
                open = new Intent();
            }
            // The detail link is passed on under the same "nxUrl" key the alarm intent used.
            open.putExtra("nxUrl", intent.getStringExtra(EXTRA_URL));
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder;
            // Android 8.0 (API 26) and later need a notification channel; creating one that
            // already exists only updates its name, so it is created on each alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(com.pelnenix.bearing.R.string.reminders_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_TEXT))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            Uri data = intent.getData();
            manager.notify(data != null ? data.toString() : TAG, 0, builder.build());
        }
    }
}
