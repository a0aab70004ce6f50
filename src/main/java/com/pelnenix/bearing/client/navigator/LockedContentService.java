package com.pelnenix.bearing.client.navigator;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Answers whether a url is locked content: a url is locked when the event's launch item for that
 * url is locked. The event guide starts the service with the "event" extra and binds to it while
 * it is started.
 */
public class LockedContentService extends Service {

    private static final String TAG = LockedContentService.class.getSimpleName();

    /** Implemented by activities that can answer isLocked through this service. */
    public interface LockedContentVerifier {
        boolean isLocked(String url) throws InitializationError;
    }

    /** Thrown when the lock state is asked for before the service is bound. */
    public static class InitializationError extends Exception {
        public InitializationError() {
            super("locked content service is not bound");
        }
    }

    public class LockedContentBinder extends Binder {
        public LockedContentService getService() {
            return LockedContentService.this;
        }
    }

    private final IBinder binder = new LockedContentBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lock state is read from the selected event's database on every call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** True when the launch item stored for this url is locked. */
    public boolean isLocked(String url) {
        if (url == null) {
            return false;
        }
        try {
            LaunchItem item = SyncObject.findFirstByField(LaunchItem.class, "url", url);
            return item != null && item.isLocked();
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "isLocked", "unable to read launch items: " + e.getMessage());
            return false;
        }
    }
}
