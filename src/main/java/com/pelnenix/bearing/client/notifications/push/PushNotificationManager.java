package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Coordinates push registration, listening and display for the
 * PushNotificationService.
 */
public class PushNotificationManager implements PushTokenCallback {
    private static final String TAG = PushNotificationManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    private PushProvider pushProvider;
    private EventPushSubscription eventPushSubscription;

    public PushNotificationManager(PushProvider pushProvider,
                                   EventPushSubscription subscriber) {
        this.pushProvider = pushProvider;
        this.eventPushSubscription = subscriber;
    }

    /**
     * Passes this manager as the callback, so onTokenReady and onFailure below handle the result
     * of the first registration.
     */
    public void registerForPushNotifications() {
        this.pushProvider.register(this);
    }

    /**
     * Enable push notifications for the app - Start listening
     */
    public void enablePushNotifications() {
        // An unregistered provider is registered instead of started; onTokenReady then starts
        // listening if push is enabled.
        if (this.pushProvider.isRegistered()) {
            this.pushProvider.startListening();
        } else {
            // Push notifications haven't been initialized yet - initialize them
            this.pushProvider.register(this);
        }
    }

    /**
     * Disable push notifications for the app - stop listening.
     */
    public void disablePushNotifications() {
        this.pushProvider.stopListening();
    }

    /**
     * Handle processing push notifications. If push notifications are enabled
     * and the eventOid is subscribed to, construct and display the notification
     * as needed.
     */
    public void onPushReceived(Context context, Bundle data) {
        // A missing "event_oid" gives an empty string rather than null, and the subscription check
        // decides whether it is shown.
        String eventOid = data.getString("event_oid", "");
        // Both push being enabled and an event subscription are required; otherwise the message is
        // dropped without a log. Display runs on the thread pool, off the main thread.
        if (this.pushProvider.isPushEnabled() && this
                .eventPushSubscription.hasEventSubscription(eventOid)) {
            (new ShowPushNotificationAsync(context)).executeOnExecutor(AsyncTask
                    .THREAD_POOL_EXECUTOR, data);
        }
    }

    public void onTokenRefreshed() {
        // When push is disabled, a token refresh is ignored.
        if(this.pushProvider.isPushEnabled()) {
            // A separate callback is used so a refresh re-subscribes every event and does not go
            // through the first-open check or start listening.
            this.pushProvider.register(new PushTokenCallback() {
                @Override
                public void onTokenReady(String token) {
                    // Update SharedPreferences and servers with token
                    PreferencesHelper.setPushToken(token);
                    if(DEBUG) {
                        CCLogger.log(TAG, "GCM Registration token was refreshed. Updating Events");
                    }
                    // Unsubscribe must come before subscribe, so that all subscriptions are
                    // recreated against the new token: the POSTs go once the DELETEs are answered.
                    eventPushSubscription.unsubscribeAll(new Runnable() {
                        @Override
                        public void run() {
                            eventPushSubscription.subscribeAll();
                        }
                    });
                }

                @Override
                public void onFailure(Exception ex) {
                    PushNotificationManager.this.onFailure(ex);
                }
            });
        }
    }

    @Override
    public void onTokenReady(String token) {
        if (DEBUG) CCLogger.log(TAG, "GCM Registration token received");
        PreferencesHelper.setPushToken(token);
        // Only the first open subscribes to all events; later registrations leave existing
        // subscriptions as they are.
        if(this.eventPushSubscription.isFirstOpen()) {
            this.eventPushSubscription.subscribeAll();
        }

        if (this.pushProvider.isPushEnabled()) {
            this.pushProvider.startListening();
        }
    }

    @Override
    public void onFailure(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()));
    }
}
