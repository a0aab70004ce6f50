package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;

/**
 * Turns the messages of the sync machinery into SyncObservable states, on the main thread.
 * <ul>
 * <li>what 1: a downsync cycle is running (state 1).</li>
 * <li>what 2, 3, 4 and 5: big sync progress from AsyncDatabaseLoading: download started (state 2),
 * unzip and copy (state 3), download error (state 5).</li>
 * <li>what 0: something finished. An Integer obj is the final state (0 idle, 5 failed big sync), a
 * List obj holds the tables a successful big sync replaced (state 4), no obj means idle.</li>
 * </ul>
 */
public class SyncHandler extends Handler {

    private static final String TAG = SyncHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private final SyncObservable observable = new SyncObservable();

    public SyncHandler() {
        super(Looper.getMainLooper());
    }

    public SyncObservable getObservable() {
        return observable;
    }

    @Override
    public void handleMessage(Message msg) {
        int state;
        switch (msg.what) {
            case 0:
                if (msg.obj instanceof Integer) {
                    state = (Integer) msg.obj;
                } else if (msg.obj instanceof List) {
                    state = 4;
                } else {
                    state = 0;
                }
                break;
            case 3:
            case 4:
                state = 3;
                break;
            default:
                state = msg.what;
                break;
        }
        if (DEBUG) {
            CCLogger.verbose(TAG, "handleMessage", "what=" + msg.what + " obj=" + msg.obj + " state=" + state);
        }
        observable.setSyncState(state);
    }
}
