/*
 * Refreshes the signed-in user's record as one downsync step, then reports itself done to the
 * waiting messenger. The interrupt flag may be shared with other tasks, and it may be null, in
 * which case the task cannot be stopped.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downsync task: refreshes the signed-in user's record from the hub (a change is broadcast as
 * userUpdated). Without a sign-in there is nothing to refresh.
 */
public class UserSync implements ISyncTask {

    private final AtomicBoolean interrupt;

    public UserSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // A set flag stops the task before any network work, and the exception leaves sync without
        // sending a done reply.
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
        if (AuthenticationHelper.isAuthenticated()) {
            User.getInstance().updateSynchronously();
        }
        // Sent even when nobody is signed in, so the cycle moves on.
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        if (interrupt != null) {
            interrupt.set(true);
        }
    }
}
