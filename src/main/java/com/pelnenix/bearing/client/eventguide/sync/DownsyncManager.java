/*
 * Runs repeated downloads of event data by queuing eight sync tasks, keyed 0 to 7, onto one
 * background handler thread and counting them until each reports back. Tasks answer through a
 * Messenger to a handler on the manager's own looper. There, what 0 marks a task done, what 1
 * carries a big-sync request bundle, and what 2 turns that handling on or off. When the count
 * reaches zero the manager starts the stored big sync, runs an attendee sort-index update, or ends
 * the cycle, which reports to the outer SyncHandler and schedules the next sync() a minute later.
 * stop() clears both queues, zeroes the count and drops the thread, so start() must come before
 * sync() runs again.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.global.service.AsyncDatabaseLoading;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Also serves as the ISyncTaskCallback handed to DatabaseSync, which turns the table lists and
 * state codes it sends back into notifications and handler messages.
 */
public class DownsyncManager implements ISyncTaskCallback {

    private static final String TAG = DownsyncManager.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Outer handler that receives state codes (0 when a cycle ends, 1 while tasks remain) and runs
     * the big sync's delayed failure report; while it is null, state codes are dropped.
     */
    private SyncHandler syncHandler;

    /**
     * Worker that runs the tasks. It is created lazily and set to null by stop(), and async
     * callbacks compare it by identity to tell whether a stop() happened in the meantime.
     */
    private SyncHandlerThread downsyncThread;

    /**
     * Task table keyed by the message what value that sendTask posts to the worker.
     */
    private SparseArray<ISyncTask> tasks;

    /**
     * Table names whose changes require refreshing the multi-level lists; built on first use.
     */
    private List<String> mllTables;

    // used for each sync _start_  and  _finish_  to count to number of pending/running tasks.
    // starts and finishes can overlap, especially when a start is called in the finish...
    private final AtomicInteger pendingCount = new AtomicInteger();

    /**
     * The manager's own flag, seeded from the constructor argument's value rather than sharing
     * that object; a what 1 message sets it and startBigSync clears it.
     */
    private final AtomicBoolean killThread = new AtomicBoolean();

    /**
     * Cached so that stop() can remove the exact instance that finishSync posted.
     */
    private Runnable syncStartRunnable;

    // handles task-finished, big sync request and message-state messages sent back from the sync thread.
    private final Handler downsyncMgrHandler = new Handler(new Handler.Callback() {

        // flag used so that messages after this can be 'ignored' when
        // determining if the pending tasks should be waited on.
        boolean shouldHandleMessage = true;

        @Override
        public boolean handleMessage(Message msg) {

            // Returning true consumes the message; while handling is off, what 0 and what 1 return
            // false and leave the count untouched.
            boolean handled = false;
            int what = msg.what;
            // Only the task-finished path uses obj as a task name, for logging; for what 2 it
            // holds "true" or "false".
            String task = (String) msg.obj;

            switch (what) {
                case 0: // tasks finished
                    handled = shouldHandleMessage;

                    if (handled) {
                        if (DEBUG) {
                            CCLogger.verbose(TAG, "handleMessage: ", String.format("returned from calling sync on task %s.  count will be %s", task, pendingCount.get() - 1));
                        }
                        // if they are all finished.
                        if (pendingCount.decrementAndGet() == 0) {

                            // if we are handling the interim message
                            // kick off the big sync immediately.
                            if (bigSyncBundle != null) {
                                // Example: a what 1 message stored the bundle, and the last
                                // task-finished message takes the count from 1 to 0. startBigSync
                                // raises it back to 1 and clears the bundle, so neither the sort
                                // update nor finishSync runs on this pass.
                                startBigSync();
                                return false;
                            } else {
                                // kick off an attendee sort index update if necessary.
                                if (Attendee.AttendeeSortOrder.hasChanged()) {
                                    // Counted before the task runs, so isSyncing() stays true and
                                    // sync() refuses a new cycle while the index is rebuilt.
                                    pendingCount.incrementAndGet();
                                    // Captured when the count goes up, for the identity check in
                                    // onPostExecute.
                                    final SyncHandlerThread countedOn = getDownSyncThread();
                                    if (DEBUG) {
                                        CCLogger.verbose(TAG, "handleMessage: ", "queueing attendee sort index update task.");
                                    }
                                    SortIndexUpdateTask sortIndexUpdateTask = new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()) {

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // A stop() since then zeroed the count and dropped the thread.
                                            if (countedOn == downsyncThread) {
                                                pendingCount.decrementAndGet();
                                            }
                                            // Runs on the UI thread once the index rebuild is
                                            // done; finishSync afterwards reports success and
                                            // schedules the next cycle.
                                            EventSetting.saveSettingValueForName(EventSetting.settingValueForName("attendeeOrder"), "last_attendee_sort_method");
                                            if (DEBUG) {
                                                CCLogger.verbose(TAG, "handleMessage: ", "attendee sort index update finished.");
                                            }
                                            finishSync();
                                        }

                                    };

                                    // Runs on the shared parallel thread pool, not the serial
                                    // default executor, so the rebuild does not queue behind other
                                    // AsyncTasks.
                                    AsyncTaskInstrumentation.executeOnExecutor(sortIndexUpdateTask, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                } else {
                                    // No pending big sync and no sort change: the cycle ends as a
                                    // success and sync() is due again in 60 s.
                                    finishSync();
                                }
                            }
                        }
                    }

                    break;
                case 1:
                    handled = shouldHandleMessage;
                    if (handled) {
                        // Stores the request and counts its sender as done; the big sync itself
                        // starts only when a later task-finished message brings the count to zero.
                        killThread.set(true);
                        bigSyncBundle = msg.getData();
                        pendingCount.decrementAndGet();
                    }
                    break;
                case 2:
                    // for when we are 'stopping' the thread and don't want to handle any more messages.
                    shouldHandleMessage = !task.equalsIgnoreCase(Boolean.toString(false));
                    // Always consumed, so the toggle applies whether handling is on or off; sync()
                    // and stop() post it at the front of the queue so it comes before any waiting
                    // task messages.
                    handled = true;
                    break;
                default:
                    // Unknown codes are consumed and ignored.
                    handled = true;
                    break;
            }
            return handled;
        }
    });

    /**
     * Passed as replyTo on each task message so that tasks post their results into
     * downsyncMgrHandler.
     */
    Messenger messenger = new Messenger(downsyncMgrHandler);

    /**
     * The tasks receive the caller's flag object itself, while this.killThread only copies its
     * current value. ContactSync and NotificationSync get null as their first argument, and
     * DatabaseSync gets this manager as its callback.
     */
    public DownsyncManager(AtomicBoolean killThread) {
        this.killThread.getAndSet(killThread.get());
        this.tasks = new SparseArray<ISyncTask>();
        this.tasks.put(0, new ThemeSync(killThread));
        this.tasks.put(1, new UserSync(killThread));
        this.tasks.put(2, new AttendeeSync(killThread));
        this.tasks.put(3, new ContactSync(null, killThread));
        this.tasks.put(4, new UserAggregateSync(killThread));
        this.tasks.put(5, new DatabaseSync(this, killThread));
        this.tasks.put(6, new EventSync(killThread));
        this.tasks.put(7, new NotificationSync(null, killThread));
    }

    /**
     * True while any queued task, sort update or big sync is still counted; sync() uses it to
     * refuse overlapping cycles.
     */
    public boolean isSyncing() {
        return pendingCount.get() > 0;
    }

    public void setSyncHandler(SyncHandler handler) {
        this.syncHandler = handler;
    }

    /**
     * A list is taken as changed table names and turned into notifications, and an Integer is
     * forwarded as a state code. Any other type is ignored.
     */
    @Override
    public void sendMessage(Object obj) {
        if (obj instanceof ArrayList) {
            sendMessage((ArrayList) obj);
        } else if (obj instanceof Integer) {
            sendMessage(((Integer) obj).intValue());
        }
    }

    /**
     * Only creates the thread without starting it; start() launches it, and until then sync()
     * finds it not alive and just logs.
     */
    protected SyncHandlerThread getDownSyncThread() {
        if (downsyncThread == null) {
            downsyncThread = new SyncHandlerThread("DownSyncThread") {

                @Override protected void handleMessage(Message msg) {
                    // what is the task key from sendTask, and replyTo is the manager's messenger
                    // for the task's result.
                    int task = msg.what;
                    Messenger aMessenger = msg.replyTo;

                    ISyncTask syncTask = DownsyncManager.this.tasks.get(task);

                    // A key with no entry in the table runs nothing.
                    if (syncTask != null) {
                        if (DEBUG) {
                            CCLogger.verbose(TAG, "handleMessage: ", String.format("handling message to start task %s (count now %s)", syncTask.getClass().getSimpleName(), pendingCount.get()));
                        }
                        try {
                            syncTask.sync(aMessenger);
                        } catch (InterruptedException | IllegalStateException e) {
                            // report the task as done so the pending count still goes down.
                            SyncTaskHelper.sendDoneMessage(syncTask, aMessenger, 3);
                        }
                    }
                    // After each task, state 1 goes to the outer handler from this background
                    // thread if any work is still counted.
                    if (pendingCount.get() > 0) {
                        DownsyncManager.this.sendMessage(1);
                    }
                }
            };
        }

        return downsyncThread;
    }

    /**
     * Returns this so callers can chain start().sync().
     */
    public DownsyncManager start() {
        getDownSyncThread().start();
        return this;
    }

    /**
     * Starts a cycle only when the worker is running and nothing is counted; otherwise it only
     * logs a warning.
     */
    public void sync() {
        if (!getDownSyncThread().isAlive()) {
            CCLogger.warn(TAG, "sync: ", "called to sync but thread is not alive.  was it started?");
        } else if (!isSyncing()) {
            // need to turn back on 'messaging' so the interim message won't be skipped.
            this.downsyncMgrHandler.sendMessageAtFrontOfQueue(getMessageForHandleMessageState(true));
            // Queues all eight tasks in key order; the count reaches 8 and each task-finished
            // message lowers it by one.
            sendTask(0, 1, 2, 3, 4, 5, 6, 7);
        } else {
            CCLogger.warn(TAG, "sync: ", "already syncing. count=" + pendingCount.get());
        }
    }

    /**
     * Ends an ordinary cycle as a success.
     */
    private void finishSync() {
        finishSync(false, true);
    }

    /**
     * Counts the sync in analytics only on success, as big or ordinary, and sends state 0 either
     * way. Only ordinary cycles post sync() again after 60000 ms, so finishSync(true, false) just
     * sends state 0.
     */
    private void finishSync(boolean wasBigSync, boolean success) {
        if (wasBigSync && success) {
            // BigSync analytics
            AnalyticsEngine.incrementBigSyncCount();
        } else if (success) {
            AnalyticsEngine.incrementDownSyncCount();
        }
        sendMessage(0);
        if (!wasBigSync) {
            // schedule the next downsync cycle.
            this.downsyncMgrHandler.postDelayed(getSyncStartRunnable(), 60000L);
        }
    }

    /**
     * Builds a what 2 message whose obj is "true" or "false", matching the string test in the
     * handler's case 2.
     */
    private Message getMessageForHandleMessageState(boolean state) {
        Message message = Message.obtain();
        message.what = 2;
        message.obj = Boolean.toString(state);
        return message;
    }

    /**
     * Handling is turned off first, so finish or request messages from the old thread no longer
     * change the count; it stays off until sync() posts state true.
     */
    public void stop() {
        // tell the manager handler to ignore further task messages.
        downsyncMgrHandler.sendMessageAtFrontOfQueue(getMessageForHandleMessageState(false));
        // remove only 'pending' task messages from the queue.
        downsyncMgrHandler.removeMessages(0, null);
        downsyncMgrHandler.removeCallbacks(syncStartRunnable); // clear it if there is a sync start scheduled for the future
        getDownSyncThread().getHandler().removeCallbacksAndMessages(null); // for thread...
        // Zeroed after the queues are cleared, so isSyncing() returns false even if a task is
        // still finishing on the old thread; a sort or big sync still running leaves it alone.
        pendingCount.set(0);
        boolean result;
        // quitSafely exists only from API 18 (JELLY_BEAN_MR2), so older devices use quit().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = getDownSyncThread().quit();
        } else {
            result = getDownSyncThread().quitSafely();
        }
        if (!result) {
            CCLogger.warn(TAG, "stop: ", "thread asked to quit but returned false.  was it running?");
        }
        // Reports state 0 to the outer handler, as the end of a cycle does.
        sendMessage(0);
        // The next getDownSyncThread() builds a new thread, which start() must launch before
        // sync() does any work.
        downsyncThread = null;
    }

    // stores the interim message so that we remember that we might still have a big sync to kick off
    // if that message is received from the background sync db task.
    private Bundle bigSyncBundle;

    /**
     * Runs the stored request as not user-initiated, then clears the bundle so the next zero count
     * finishes normally.
     */
    private void startBigSync() {
        startBigSync(bigSyncBundle, false);
        bigSyncBundle = null;
    }

    /**
     * Counts the big sync like a task, so isSyncing() stays true until it completes. The loader
     * gets the outer handler and the selected event's oid, and downloads from the bundle's
     * big_sync_url.
     */
    private void startBigSync(Bundle bundle, final boolean isUserInitiated) {
        if (DEBUG) {
            CCLogger.verbose(TAG, "startBigSync: ", "");
        }
        // Clears the manager's flag that a what 1 message raised.
        killThread.set(false);
        pendingCount.incrementAndGet();
        final SyncHandlerThread countedOn = getDownSyncThread();

        String bigSyncUrl = bundle.getString("big_sync_url");

        final AsyncDatabaseLoading bigSyncTask = new AsyncDatabaseLoading(syncHandler, Event.getSelectedEventOid()) {
            @Override protected void onPostExecute(ObjectUtils.Null o) {
                super.onPostExecute(o);

                // decrement downSyncTaskCount, unless a stop() since then (the big sync's own
                // start stops the sync) zeroed it and dropped the thread
                if (countedOn == downsyncThread) {
                    pendingCount.decrementAndGet();
                }

                // DB was swapped in
                if (this.isSuccess()) {
                    // Only a forced redownload shows the success toast.
                    if (isUserInitiated) {
                        Toast.makeText(ApplicationDelegate.getContext(), R.string.force_redownload_database_succeed, Toast.LENGTH_SHORT).show();
                    }
                    // Signals a change so that UI watching the multi-level-lists URI reloads from
                    // the swapped-in database.
                    notifyContentResolverForBigSync();
                    // isSuccess() is true here, so this counts a big sync in analytics and sends
                    // state 0 without scheduling another cycle.
                    finishSync(true, this.isSuccess());
                } else {
                    // On failure, state 0 is posted 100 ms later on the outer handler instead of
                    // being sent at once, and analytics are skipped.
                    DownsyncManager.this.syncHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            finishSync(true, false);
                        }
                    }, TimeUnit.MILLISECONDS.toMillis(100L));
                }
            }
        };

        bigSyncTask.execute(bigSyncUrl);
    }

    /**
     * Builds the same bundle a what 1 message carries and starts the big sync at once, as
     * user-initiated, without waiting for the task count to reach zero.
     */
    protected void forceRedownloadEventDatabase(String databaseUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("big_sync_url", databaseUrl);
        startBigSync(bundle, true);
    }

    // used with a BigSync so that the UI can simulate a change in the database.
    private void notifyContentResolverForBigSync() {
        // Nothing is notified when there is no resolver or no selected event.
        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        if (contentResolver != null) {
            Event event = Event.getSelectedEvent();
            if (event != null) {
                contentResolver.notifyChange(EventContentProvider.buildEntityUri(event, "multi-level-lists").build(), null);
            }
        }
    }

    /**
     * Each key is posted to the worker with the manager's messenger as replyTo; sync() passes 0 to
     * 7.
     */
    protected void sendTask(int... tasks) {

        // each queued task raises the pending count; it drops again when the task reports back.
        for (int task : tasks) {

            Message msg = Message.obtain();
            msg.what = task;
            msg.replyTo = messenger;

            getDownSyncThread().getHandler().sendMessage(msg);
            pendingCount.incrementAndGet();
        }
    }

    /**
     * Creates one runnable that calls sync() on first use, so finishSync posts the same instance
     * that stop() removes.
     */
    public Runnable getSyncStartRunnable() {
        if (syncStartRunnable == null) {
            syncStartRunnable = new Runnable() {
                public void run() {
                    sync();
                }
            };
        }

        return syncStartRunnable;
    }

    /**
     * Table-list form of the callback: notifies observers of the tables named in the list.
     */
    public void sendMessage(final ArrayList<?> obj) {
        notifyContentResolver(obj);
    }

    /**
     * Sends the code as the what of a message to the outer handler; the code is dropped when no
     * handler is set.
     */
    public void sendMessage(int state) {
        if (syncHandler != null) {
            Message message = Message.obtain();
            message.what = state;
            syncHandler.sendMessage(message);
        }
    }

    /**
     * Maps changed table names to content URIs of the selected event. Example: ["activities"]
     * notifies the activities entity URI, the multi-level-lists and event-compass URIs (activities
     * is in that set), and the activity-tracks list URI.
     */
    private void notifyContentResolver(ArrayList<?> tablesChanged) {
        try {
            Event ev = Event.getSelectedEvent();

            if (ev != null) {
                // Runs before the resolver check, so the theme cache is refreshed even when no
                // resolver is available.
                if (tablesChanged.contains("themes")) {
                    Theme.refreshCachedThemeJson();
                }

                // Notify the system's content provider of the changes.
                ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();

                if (contentResolver != null) {
                    if (tablesChanged.contains("custom_list_items")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "custom-lists").build(), null);
                    }

                    if (tablesChanged.contains("maps")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "maps").build(), null);
                    }

                    if (tablesChanged.contains("locations")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "locations").build(), null);
                    }

                    if (tablesChanged.contains("activities")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "activities").build(), null);
                    }

                    if (tablesChanged.contains("launch_items")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "launch-items").build(), null);
                    }

                    if (tablesChanged.contains("banners")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "banners").build(), null);
                    }

                    if (tablesChanged.contains("contacts")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "contacts").build(), null);
                    }

                    if (tablesChanged.contains("maps")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "maps").build(), null);
                    }

                    if (tablesChanged.contains("surveys")) {
                        // survey changes are announced with a local broadcast.
                        Intent intent = new Intent("com.pelnenix.eventSurveyUpdated");
                        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
                    }

                    if (tablesChanged.contains("beacon_triggers")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "beacon_triggers").build(), null);
                    }

                    if (tablesChanged.contains("group_restrictions")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "group-restrictions").build(), null);
                    }

                    if (tablesChanged.contains("translations")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "translations").build(), null);
                    }

                    // The multi-level-lists entity URI and the event-compass list URI depend on
                    // the same table set.
                    if (changesAffectMultiLevelLists(tablesChanged)) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(ev, "multi-level-lists").build(), null);
                        contentResolver.notifyChange(EventContentProvider.buildListUri(ev, "event-compass").build(), null);
                    }

                    // NotifyURI for the Activity Track list, which takes multiple tables.
                    if (tablesChanged.contains("activities")
                            || tablesChanged.contains("tracks")
                            || tablesChanged.contains("locations")
                            || tablesChanged.contains("schedule_items")
                            || tablesChanged.contains("group_restrictions")
                            || tablesChanged.contains("assets")) {
                        contentResolver.notifyChange(EventContentProvider.buildListUri(ev, "activity-tracks").build(), null);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure while building or sending notifications is logged and swallowed,
            // so the task's callback returns normally.
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", e);
        }
    }

    /**
     * Returns true at the first of organizations, activities, people, tags, maps or
     * group_restrictions found in the list; an empty list gives false.
     */
    private boolean changesAffectMultiLevelLists(ArrayList<?> tablesChanged) {
        boolean result = false;
        if (mllTables == null) {
            mllTables = new ArrayList<String>();
            mllTables.add("organizations");
            mllTables.add("activities");
            mllTables.add("people");
            mllTables.add("tags");
            mllTables.add("maps");
            mllTables.add("group_restrictions");
        }

        for (String table : mllTables) {
            if (tablesChanged.contains(table)) {
                result = true;
                break;
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG,"changesAffectMultiLevelLists: result=" + result);
        }
        return result;
    }
}
