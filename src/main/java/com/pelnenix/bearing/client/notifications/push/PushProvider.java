package com.pelnenix.bearing.client.notifications.push;

/**
 * A push delivery service: registers the device for a push token and turns delivery on and off.
 */
public interface PushProvider {

    /**
     * Gets the device's push token; the result arrives through the callback.
     */
    void register(PushTokenCallback callback);

    /**
     * True once a token has been obtained.
     */
    boolean isRegistered();

    /**
     * The token of the last registration, or null before the first one.
     */
    String getToken();

    void startListening();

    void stopListening();

    /**
     * True while push messages are to be shown.
     */
    boolean isPushEnabled();
}
