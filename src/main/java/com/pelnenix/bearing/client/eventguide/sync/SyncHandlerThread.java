package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * A background thread with a message queue. Messages sent to getHandler() are handled one at a
 * time, in order, by handleMessage on this thread.
 */
public class SyncHandlerThread extends HandlerThread {

    private Handler handler;

    public SyncHandlerThread(String name) {
        super(name);
    }

    /**
     * Called on this thread for each message sent to getHandler().
     */
    protected void handleMessage(Message msg) {
    }

    /**
     * The handler of this thread's queue. Before the thread has started there is no queue yet: the
     * handler returned then drops whatever it is sent, so clearing it is harmless.
     */
    public synchronized Handler getHandler() {
        if (handler == null) {
            Looper looper = getLooper();
            if (looper == null) {
                return new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        return true;
                    }
                });
            }
            handler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    SyncHandlerThread.this.handleMessage(msg);
                }
            };
        }
        return handler;
    }
}
