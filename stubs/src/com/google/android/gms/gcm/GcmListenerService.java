/* Stand-in for Google Play Services' GCM listener service: push messages cannot reach this host, so
 * a test or the start hands a message to the service instead, either by calling
 * onMessageReceived(from, data) or by starting the service with an intent whose "from" extra names
 * the sender and whose other extras are the message data. */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * Called for each downstream message; data holds the message's key/value pairs.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle data = new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
