/*
 * Runs off the main thread to turn a push payload Bundle into a status-bar notification. It reads
 * the payload as a Notification and drops it when it has no text. It then looks up a title from
 * the locally stored event and builds a broadcast PendingIntent that carries the raw Bundle. The
 * notification id comes from the message, so a repeated message replaces its earlier notification
 * instead of stacking beside it.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Shows a received push message (or a beacon trigger's notice) in the status bar. Tapping it broadcasts "pushMessageSelected"
 * with the message data under "extraPushNotification", which PushNotificationSelectedReceiver
 * opens. The title is the message's event name when the event is stored, else the app name.
 */
public class ShowPushNotificationAsync extends AsyncTask<Bundle, Void, Void> {

    private static final String TAG = ShowPushNotificationAsync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;
    /**
     * Package-visible channel id under which every notification of this task is posted on Android
     * O and later.
     */
    static final String CHANNEL_ID = "event_notifications";

    private final Context context;

    public ShowPushNotificationAsync(Context context) {
        // Keeps the application context when there is one, so a task started from an activity does
        // not hold that activity while it runs in the background.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    protected Void doInBackground(Bundle... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        Bundle data = params[0];
        Notification message = Notification.fromBundle(data);
        String text = message.getMessage();
        if (TextUtils.isEmpty(text)) {
            if (DEBUG) CCLogger.log(TAG, "doInBackground", "push message without text ignored");
            return null;
        }

        String title = null;
        if (!TextUtils.isEmpty(message.getEventOid())) {
            Event event = SyncObject.findFirstByOid(Event.class, message.getEventOid());
            if (event != null) {
                title = event.getName();
            }
        }
        // Covers both a message with no event oid and an event that is not in the local store.
        if (TextUtils.isEmpty(title)) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        Intent selected = new Intent("pushMessageSelected");
        // Limits the broadcast to this app's own receivers.
        selected.setPackage(context.getPackageName());
        selected.putExtra("extraPushNotification", data);
        // The id comes from the message oid, or from the text when there is no oid. Two pushes
        // with the same oid get the same id, so the second replaces the first notification, and
        // FLAG_UPDATE_CURRENT swaps the extras of the existing PendingIntent for the new Bundle.
        int id = (message.getOid() != null ? message.getOid() : text).hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, selected, flags);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same settings does nothing, so this
            // can run on every message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.cc_event_notifications), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new android.app.Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_list_message)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Without a publish time the notification shows the time it was posted.
        if (message.getPublishedAt() != null) {
            builder.setWhen(message.getPublishedAt().getTime());
        }
        manager.notify(TAG, id, builder.build());
        return null;
    }
}
