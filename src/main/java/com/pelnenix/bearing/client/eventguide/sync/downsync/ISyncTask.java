package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One downsync step run by DownsyncManager on its sync thread. When the step is done it reports
 * back to replyTo through SyncTaskHelper; replyTo may be null when nobody waits for it.
 */
public interface ISyncTask {

    void sync() throws InterruptedException;

    void sync(Messenger replyTo) throws InterruptedException;

    /**
     * Asks a running sync to stop at its next interrupt check.
     */
    void interrupt();
}
