package com.pelnenix.bearing.client.notifications;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationService;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The app's entry points to push messages. Each call makes sure PushNotificationService runs
 * (starting it registers the device for push), then acts on the event subscriptions or tells the
 * service to turn delivery on or off.
 */
public final class NotificationSyncHelper {

    private static final String TAG = NotificationSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    private NotificationSyncHelper() {
    }

    /**
     * Subscribes the device to the event's push messages, e.g. once the event is downloaded.
     */
    public static void registerForEventNotifications(String eventOid) {
        if (DEBUG) CCLogger.log(TAG, "registerForEventNotifications", eventOid);
        startPushService(new Intent());
        new EventPushSubscription().subscribe(eventOid);
    }

    /**
     * Ends the event's push subscription at once; a failed request is not retried later.
     */
    public static void unsubscribeFromNotificationsWithoutQueueing(String eventOid) {
        if (DEBUG) CCLogger.log(TAG, "unsubscribeFromNotificationsWithoutQueueing", eventOid);
        new EventPushSubscription().unsubscribe(eventOid);
    }

    /**
     * Turns the showing of push messages on or off through PushNotificationService. The switch
     * goes in the start intent: a broadcast could come before a starting service listens.
     */
    public static void enablePushNotifications(boolean enable) {
        if (DEBUG) CCLogger.log(TAG, "enablePushNotifications", Boolean.toString(enable));
        Intent intent = new Intent("actionEnablePushMessages");
        intent.putExtra("pushMessagingEnabled", enable);
        startPushService(intent);
    }

    private static void startPushService(Intent intent) {
        Context context = ApplicationDelegate.getContext();
        try {
            context.startService(intent.setClass(context, PushNotificationService.class));
        } catch (RuntimeException e) {
            // Starting a service is refused while the app is in the background (API 26+).
            CCLogger.warn(TAG, "startPushService", "could not start the push service: " + e.getMessage());
        }
    }
}
