/*
 * Starts and stops the down-sync manager and the up-sync thread together, and reacts to states
 * published by a shared SyncHandler's observable. The single instance registers itself as that
 * observable's observer when it is built. update() stops all syncing on state 2, and restarts it
 * on state 4 or 5 with a success or failure broadcast. It also tracks whether a big sync is under
 * way, a flag that a forced database redownload raises too.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizationClient implements Observer {

    private static final String TAG = SynchronizationClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    /**
     * Created eagerly when the class loads, so getInstance() always returns this one object.
     */
    private static final SynchronizationClient instance = new SynchronizationClient();
    private UpSyncClientThread _upSyncThread;
    private DownsyncManager downsyncManager;

    private SynchronizationClient() {
        // Instance field initializers, syncHandler among them, run before this body, so the
        // observable already exists even though the field is declared further down.
        syncHandler.getObservable().addObserver(this);
    }

    /**
     * Single point of access for the SynchronizationClient
     * @return instance of SynchronizationClient
     */
    public static synchronized SynchronizationClient getInstance() {
        return instance;
    }

	/**
	 * Shared with the DownsyncManager as its outer handler; its observable's state changes drive
	 * update().
	 */
	protected final SyncHandler syncHandler = new SyncHandler();
    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    /**
     * True after a forced redownload or state 2, until state 4 or 5 arrives.
     */
    private boolean isBigSyncing = false;

    /**
     * Creates the up-sync thread if needed but does not start it; the item waits in the thread's
     * cache.
     */
    public void enqueueUpsyncItem(QueuedShareItem item) {
        getUpSyncThread().getUpSyncCache().enqueue(item);
    }

    DownsyncManager getDownsyncManager() {
        if (downsyncManager == null) {
            // The manager gets a fresh flag, initially false, and its tasks share that object.
            downsyncManager = new DownsyncManager(new AtomicBoolean());
        }
        return downsyncManager;
    }

    void startDownSyncThread(long delay) {
        if (DEBUG) {
            CCLogger.log(TAG, "startDownSyncThread", "delay " + delay);
        }
        // The delay is only logged. The handler is attached before start(), so state codes from
        // the first cycle reach it.
        getDownsyncManager().setSyncHandler(syncHandler);
        getDownsyncManager().start().sync();
    }

    void stopDownSyncThread() {
        if (DEBUG) {
            CCLogger.log(TAG, "stopDownSyncThread", null);
        }
        getDownsyncManager().stop();
    }

    synchronized UpSyncClientThread getUpSyncThread() {
        if (_upSyncThread == null) {
            _upSyncThread = new UpSyncClientThread();
        }
        return _upSyncThread;
    }

    public void startUpSyncThread(long delay) {
        if (DEBUG) {
            CCLogger.log(TAG, "startUpSyncThread");
        }

        UpSyncClientThread syncThread = getUpSyncThread();

        // A thread that is already uploading is left alone, and so is a live thread that is not
        // uploading; only a thread that is not alive is started.
        if (syncThread.isSyncing()) {
            if (DEBUG) {
                CCLogger.error(TAG, "startUpSyncThread", "!!!!! Already UP syncing in another thread -- leaving !!!!!");
            }
        } else if (!syncThread.isAlive()) {
            syncThread.start();
        }
    }

    void stopUpSyncThread() {
        if (DEBUG) CCLogger.log("SyncClient:stopUpSyncThread");

        // Interrupts a live thread and drops the reference, so the next getUpSyncThread() builds a
        // new one.
        if (_upSyncThread != null) {
            if (_upSyncThread.isAlive()) {
                _upSyncThread.interrupt();
            }
            _upSyncThread = null;
        }
    }

    public synchronized void stopSync() {
        stopDownSyncThread();
        stopUpSyncThread();
        // After both halves are stopped, a message with obj 0 and the default what of 0 goes to
        // the shared handler.
        Message message = Message.obtain();
        message.obj = 0;
        syncHandler.sendMessage(message);
    }

    public synchronized void startSync(long delay) {
        startDownSyncThread(delay);
        startUpSyncThread(delay);
    }

    public void forceRedownloadDatabase(String databaseUrl) {
        getDownsyncManager().forceRedownloadEventDatabase(databaseUrl);
        isBigSyncing = true;
    }

    public boolean isBigSyncing() {
        return isBigSyncing;
    }

    /**
     * State 1 runs notifyTablesChanged. State 2 broadcasts started, stops all syncing and sets the
     * big-sync flag. States 4 and 5 restart syncing, clear the flag and broadcast a result. Other
     * states are ignored.
     */
    @Override public void update(Observable observable, Object data) {
        SyncObservable observ = (SyncObservable) observable;

        if (observ != null) {
            switch (observ.getSyncState()) {
                case 1 :
                    notifyTablesChanged(observ);
                    break;
                case 2 :
                    Intent result = new Intent("com.pelnenix.synchronizationClient.started");
                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(result);
                    stopSync();
                    isBigSyncing = true;
                    break;
                case 4 :
                case 5 :
                    startSync(0L);
                    isBigSyncing = false;

                    // State 4 maps to the success broadcast and 5 to the failed one.
                    String broadcastType = observ.getSyncState() == 4
                            ? "com.pelnenix.synchronizationClient.success"
                            : "com.pelnenix.synchronizationClient.failed";
                    Intent syncResult = new Intent(broadcastType);
                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(syncResult);
                    break;
            }
        }
    }

    private void notifyTablesChanged(final SyncObservable observ) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... voids) {
                return null;
            }
        };

        AsyncTaskInstrumentation.executeOnExecutor(async, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
