/*
 * Long-running Service that owns push handling. On creation it builds a PushNotificationManager
 * over an SnsPushProvider, asks it to register, and then registers two receivers. One turns the
 * "pushMessageReceived", "pushTokenRefreshed" and "actionEnablePushMessages" broadcasts from the
 * SNS listener services into manager calls. The other hands "pushMessageSelected" to
 * PushNotificationSelectedReceiver. Both receivers are removed in onDestroy.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Handle local management of the PushNotificationManager. Listen to broadcast
 * intents and events, and dispatch notifications to the system when appropriate.
 * <p/>
 * This class will own the Provider needed to query for push notification access.
 * <p/>
 * This code is running on the main Application thread, based on broadcast
 * intents from other threads.
 */
public class PushNotificationService extends Service {
    private static final String TAG = PushNotificationService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;
    private PushNotificationManager manager;

    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver pushResult;
    @Override
    public void onCreate() {
        super.onCreate();


        if(DEBUG) CCLogger.log(TAG, "Starting Push Notification Service");

        PushProvider provider = new SnsPushProvider(this);
        // The manager must exist before the receivers are registered, since the receiver's handler
        // dereferences it on every broadcast.
        this.manager = new PushNotificationManager(provider,
                new EventPushSubscription());
        this.manager.registerForPushNotifications();
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pushMessageReceived");
        filter.addAction("pushTokenRefreshed");
        filter.addAction("actionEnablePushMessages");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case "pushMessageReceived":
                        // The payload key "bundlePushMessage" matches the extra set by
                        // SnsListenerService.
                        Bundle data = intent.getBundleExtra("bundlePushMessage");
                        manager.onPushReceived(context, data);
                        break;
                    case "actionEnablePushMessages":
                        // A missing extra reads as false, so such an intent disables push.
                        boolean enable = intent.getBooleanExtra("pushMessagingEnabled", false);

                        if(DEBUG) CCLogger.log(TAG, "Push Notifications Enabled: " + enable);

                        if (enable) {
                            manager.enablePushNotifications();
                        } else {
                            manager.disablePushNotifications();
                        }
                        break;
                    case "pushTokenRefreshed":
                        manager.onTokenRefreshed();
                        break;
                }
            }
        };
        registerAppReceiver(broadcastReceiver, filter);
        registerPushReceivedReceiver();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a dynamic receiver must declare its export state;
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The push switch comes as a start intent (NotificationSyncHelper.enablePushNotifications).
        if (intent != null && "actionEnablePushMessages".equals(intent.getAction())) {
            // A start intent carrying the push switch is fed straight to the same receiver, so it
            // is handled exactly like the broadcast.
            broadcastReceiver.onReceive(this, intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are unregistered here.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(pushResult);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents and broadcasts.
        return null;
    }

    private void registerPushReceivedReceiver() {
        IntentFilter pushReceivedFilter = new IntentFilter();
        pushReceivedFilter.addAction("pushMessageSelected");

        pushResult = new PushNotificationSelectedReceiver();
        registerAppReceiver(pushResult, pushReceivedFilter);
    }

}
