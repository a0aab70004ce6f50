package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.notifications.push.PushProvider;
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.UUID;

/**
 * Push provider for messages delivered through SnsListenerService. The device's registration
 * token is created on the first registration and kept, so every registration reports the same
 * token until the app data is cleared; the hub ties event subscriptions to it. Whether messages
 * are shown is kept as a setting, on by default.
 */
public class SnsPushProvider implements PushProvider {

    private static final String TAG = SnsPushProvider.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    private static final String PREFERENCES_NAME = "sns_push_provider";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ENABLED = "enabled";

    private final Context context;

    public SnsPushProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The token is reported on the main thread, after this call returns.
     */
    @Override
    public void register(final PushTokenCallback callback) {
        String token;
        synchronized (SnsPushProvider.class) {
            token = prefs().getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs().edit().putString(KEY_TOKEN, token).commit();
            }
        }
        if (DEBUG) CCLogger.log(TAG, "register", "token ready");
        final String registeredToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onTokenReady(registeredToken);
                }
            }
        });
    }

    @Override
    public boolean isRegistered() {
        return getToken() != null;
    }

    @Override
    public String getToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    @Override
    public void startListening() {
        prefs().edit().putBoolean(KEY_ENABLED, true).commit();
    }

    @Override
    public void stopListening() {
        prefs().edit().putBoolean(KEY_ENABLED, false).commit();
    }

    @Override
    public boolean isPushEnabled() {
        return prefs().getBoolean(KEY_ENABLED, true);
    }
}
