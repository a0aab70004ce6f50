/*
 * Runs as a downsync task that fetches the selected event's messages published since the stored
 * last sync date and stores them. When storing succeeds, the run's start time is saved as the new
 * last sync date. If new rows arrived, the callback is told that the "notifications" table
 * changed. A SyncException is logged and the done message is still sent. An interruption
 * propagates as InterruptedException, and no done message is sent.
 */
package com.pelnenix.bearing.client.notifications;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downsync task: fetches the selected event's messages published since the last run
 * (user event setting "notificationLastSyncDate", kept with the stored messages by a big sync)
 * and stores the new ones as unread, which updates the unread badge.
 */
public class NotificationSync implements ISyncTask {

    private static final String TAG = NotificationSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private static final String LAST_SYNC_SETTING = "notificationLastSyncDate";

    /**
     * Null means nobody is told about changed tables.
     */
    private final ISyncTaskCallback callback;
    /**
     * The flag may be shared with the code that stops syncing. When it is null, the task can never
     * be interrupted.
     */
    private final AtomicBoolean interrupt;

    /**
     * @param callback told the changed tables when new messages arrived; may be null
     */
    public NotificationSync(ISyncTaskCallback callback, AtomicBoolean interrupt) {
        this.callback = callback;
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        checkInterrupt();
        try {
            // The time is taken before the request, so messages published while it runs fall
            // inside the next window. storeNotifications does not count stored ones again, and
            // they keep their read state.
            Date startedAt = new Date();
            String since = DateUtility.formatDatetimeForRESTURL(AbstractSyncHelper.fetchSyncEventSetting(LAST_SYNC_SETTING));
            String url = EventNotificationsHandler.notificationsUrl(since);
            // With no selected event nothing is fetched and the date is not advanced, but the done
            // message is still sent.
            if (url != null) {
                Object result = AbstractSyncHelper.synchronousGetJSON(url);
                // Checking again after the blocking GET means a cancelled run stores nothing and
                // keeps the old date.
                checkInterrupt();
                int added = EventNotificationsHandler.storeNotifications(result);
                // This is reached only when storing returned. A SyncException thrown earlier
                // leaves the old date, so the same range is asked for again on the next run.
                AbstractSyncHelper.persistSyncEventSetting(LAST_SYNC_SETTING, startedAt, true);
                if (DEBUG) CCLogger.verbose(TAG, "sync", added + " new notifications");
                if (callback != null && added > 0) {
                    ArrayList<String> tablesChanged = new ArrayList<String>();
                    tablesChanged.add("notifications");
                    callback.sendMessage(tablesChanged);
                }
            }
        } catch (SyncException e) {
            CCLogger.warn(TAG, "sync", "notification sync failed: " + e.getMessage());
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        if (interrupt != null) {
            interrupt.set(true);
        }
    }

    /**
     * The flag is never reset here, so once it is set every later sync using it throws at once.
     */
    private void checkInterrupt() throws InterruptedException {
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }
}
