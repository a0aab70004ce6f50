package com.pelnenix.bearing.client.notifications.push;

/**
 * Result of a push registration: the device's push token, or the reason it could not be had.
 */
public interface PushTokenCallback {

    void onTokenReady(String token);

    void onFailure(Exception ex);
}
