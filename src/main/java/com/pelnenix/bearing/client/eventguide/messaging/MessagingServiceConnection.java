package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The event guide's connection to the {@link MessagingService}. An action that needs the service
 * before it is connected can be set to run once the connection is made.
 */
public class MessagingServiceConnection implements ServiceConnection {

    private MessagingService service;
    private Runnable doAfterConnect;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof MessagingService.MessagingBinder) {
            service = ((MessagingService.MessagingBinder) binder).getService();
        }
        Runnable action = doAfterConnect;
        doAfterConnect = null;
        if (action != null && service != null) {
            action.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public boolean isConnected() {
        return service != null;
    }

    public void setDoAfterConnect(Runnable action) {
        this.doAfterConnect = action;
    }

    /** Starts (or resumes) listening for messages. */
    public void startPubnub() {
        if (service != null) {
            service.start();
        }
    }

    /** Keeps listening, but messages only count as pending notifications. */
    public void suspendPubnub() {
        if (service != null) {
            service.suspend();
        }
    }

    public void stopPubnub() {
        doAfterConnect = null;
        if (service != null) {
            service.stop();
        }
    }
}
