/* Stand-in for Google Play Services' instance ID listener service: token refreshes cannot reach
 * this host, so a test or the start triggers one by calling onTokenRefresh() or by starting the
 * service. */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    /**
     * Called when the instance ID token must be refreshed.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
