package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

/**
 * Sends a sync task's reply to the DownsyncManager's messenger. A "done" reply has what 0 and the
 * task's class name as obj; a big sync request has what 1 and the database URL under
 * "big_sync_url" in its data. A null messenger means nobody waits, so nothing is sent.
 */
public final class SyncTaskHelper {

    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    /** Reply codes (Message.what) understood by the DownsyncManager. */
    public static final int MESSAGE_TASK_DONE = 0;
    public static final int MESSAGE_BIG_SYNC = 1;

    /** Completion status carried in arg1 of a done reply. */
    public static final int STATUS_SUCCESS = 0;

    private SyncTaskHelper() {
    }

    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        sendDoneMessage(task, replyTo, STATUS_SUCCESS);
    }

    public static void sendDoneMessage(ISyncTask task, Messenger replyTo, int status) {
        Message message = Message.obtain();
        message.what = MESSAGE_TASK_DONE;
        message.arg1 = status;
        message.obj = task != null ? task.getClass().getSimpleName() : null;
        send(replyTo, message);
    }

    public static void sendBigSyncMessage(String databaseUrl, ISyncTask task, Messenger replyTo) {
        Message message = Message.obtain();
        message.what = MESSAGE_BIG_SYNC;
        message.obj = task != null ? task.getClass().getSimpleName() : null;
        Bundle data = new Bundle();
        data.putString("big_sync_url", databaseUrl);
        message.setData(data);
        send(replyTo, message);
    }

    private static void send(Messenger replyTo, Message message) {
        if (replyTo == null) {
            message.recycle();
            return;
        }
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "send", "could not reply to the sync manager", e);
        }
    }
}
