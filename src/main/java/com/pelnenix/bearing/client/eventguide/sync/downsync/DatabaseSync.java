/*
 * Runs one down-sync pass for the selected event. A DownSyncHelper fetches per-table row counts,
 * and the pass then takes one of three paths: it hands off to a full-database download, it ends at
 * once when nothing changed, or it starts one fetch per changed table. New and updated rows come
 * back through Volley, are posted to a Handler on the thread that called sync, and are
 * deserialized and saved there. Deletes for a table are applied after its updates, or straight
 * away when it has no updates. Each table's progress is kept in a shared name-to-status map, and
 * every completion or error path calls checkAndFinishSync, which ends the pass once all tables are
 * done.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.PersonDeserializer;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DatabaseSync implements ISyncTask {

    private static final String TAG = DatabaseSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    /**
     * Shared with the caller and possibly null. interrupt() sets it and only checkInterrupt reads
     * it, so an interrupt takes effect at the next completion check and does not cancel requests
     * already queued.
     */
    private final AtomicBoolean interrupt;
    /**
     * True from the start of sync until finishedExecuting; once it is false, checkAndFinishSync
     * returns early.
     */
    final AtomicBoolean syncing = new AtomicBoolean();
    
    /**
     * Created anew on every sync; each successful Volley response is posted here so that parsing
     * and saving run on the thread that called sync.
     */
    private Handler handler;
    /**
     * Receives the list of updated table names when a pass succeeds with at least one such table;
     * null entries are skipped when sending.
     */
    private List<ISyncTaskCallback> callbacks = new ArrayList<ISyncTaskCallback>();
    private DownSyncHelper helper;
    private long syncStartTime = 0;
    /**
     * Stays zero until the row counts are summed and is reported to analytics on every finish
     * other than big sync, so a pass that fails before summing reports zero.
     */
    private int totalSyncRowCount = 0;
    /**
     * Sent along with the done and big-sync messages; null when the pass was started through
     * sync().
     */
    private Messenger replyTo;
    /**
     * The last response date the helper recorded while fetching row counts; it is saved as
     * lastDownSyncUTC when the pass finishes, so the next pass asks for changes since that server
     * time.
     */
    private Date currentDownSyncBasisDate;

    public Date getCurrentDownSyncBasisDate() {
        return currentDownSyncBasisDate;
    }

    /**
     * Keyed by table name and built only when there are rows to sync, so it stays null on the
     * big-sync and no-rows paths.
     */
    private Map<String, TableSyncStatus> tables;
    
    /**
     * Tracks one table through its update phase and its delete phase.
     */
    static class TableSyncStatus {
        boolean hasSyncedUpdates;
        boolean hasSyncedDeletes;
        boolean didError;
        private final boolean needsDelete;
        private final boolean needsUpdate;

        public TableSyncStatus(boolean needsUpdate, boolean needsDelete) {
            this.needsDelete = needsDelete;
            this.needsUpdate =  needsUpdate;
        }

        /**
         * A phase counts only if it was needed. For example, with needsUpdate true and needsDelete
         * false the table is done once hasSyncedUpdates is set; an error marks it done whatever
         * remains.
         */
        public boolean isDone() {
            return this.didError ||
                    ((!needsDelete || this.hasSyncedDeletes) &&
                    (!needsUpdate || this.hasSyncedUpdates));
        } 
        
        /**
         * True when any work was requested; only such tables that did not error are reported as
         * updated.
         */
        public boolean hasChanged() {
            return this.needsUpdate || this.needsDelete;
        }
    }

    public DatabaseSync(ISyncTaskCallback callback, final AtomicBoolean interrupt) {
        addCallback(callback);
        this.interrupt = interrupt;
    }
    
    /**
     * Ends the pass as a failure through finishedExecuting(1), which also sends the done message.
     */
    private void logSyncFailure(Exception syncError) {
        CCLogger.verbose(TAG, "sync", "----- Sync failed! " + syncError.getClass().getName() + ": "
                + syncError.getMessage() + " -----");
        finishedExecuting(1);

        if (!(syncError instanceof InterruptedException)) { // interrupts are okay!
            ErrorTracker.logSilentException(getClass(), "sync_crash", syncError);
        }
    }
    
    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----");
        this.replyTo = replyTo;
        // The no-argument Handler binds to the Looper of the thread calling sync, so that thread
        // must have one. A what of 1 marks a response posted by SyncStringListener.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    StringResponseContainer container = (StringResponseContainer) msg.obj;
                    onResponseThreaded(container);
                }
            }
        };
        // Reset here so analytics never report the count from an earlier pass.
        this.totalSyncRowCount = 0;
        this.syncing.set(true);
        this.syncStartTime = System.currentTimeMillis();

        // Exceptions are printed and not rethrown, so callers of sync do not see them from here;
        // completion is reported through finishedExecuting.
        try {
            syncWithStreamingAPI();
        } catch (SyncException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void interrupt() {
        // Sets only the shared flag; requests already sent still complete, and the next
        // checkAndFinishSync throws.
        if (interrupt != null) {
            interrupt.set(true);
        }
    }

    /**
     * Row counts are fetched first; if that fails, the pass ends with status 1 before any table
     * request is made.
     */
    private void syncWithStreamingAPI() throws SyncException, InterruptedException {
        this.helper = new DownSyncHelper(this);
        
        try {
            this.helper.resetDownSyncRowCounts();
        } catch (InterruptedException e) {
            logSyncFailure(e);
            return;
        } catch (SyncException e) {
            logSyncFailure(e);
            return;
        }
        
        // A download URL is set only when no row-count list came back, so the two branches below
        // exclude each other.
        String databaseDownloadUrl = this.helper.getDatabaseDownloadUrl();
        // Read after the row-count fetch so it holds that response's server date; it becomes the
        // next basis once every table is done.
        currentDownSyncBasisDate = this.helper.getLastResponseDate();

        if (databaseDownloadUrl != null) {
            // A full download replaces incremental sync. Finishing with status 2 counts it in
            // analytics but sends no done message here.
            SyncTaskHelper.sendBigSyncMessage(databaseDownloadUrl, this, this.replyTo);
            finishedExecuting(2);
        }
        else {
            this.totalSyncRowCount = this.helper.totalSyncRowCount();

            // Zero also covers a null row list that came with no download URL.
            if (this.totalSyncRowCount == 0) {
                CCLogger.verbose(TAG, "sync", "No rows to sync.");
                finishedExecuting(0);
            }
            else {
                this.tables = new HashMap<String,TableSyncStatus>();
                
                List<SyncObject> rows = this.helper.getSyncRowCounts();

                // Entries that are not SyncRowCount are skipped in both loops.
                for (SyncObject row: rows) {
                    if (row instanceof SyncRowCount) {
                        SyncRowCount syncRowCount = (SyncRowCount)row;
                        int newCount = syncRowCount.getNewCount().intValue();
                        // For example, 3 new and 2 updated rows set needsUpdate, while 0 and 0
                        // leave only the delete phase, if there is one.
                        boolean needsUpdate = newCount + syncRowCount.getUpdatedCount().intValue() > 0;
                        boolean needsDelete = syncRowCount.getDeletedCount() > 0;

                        TableSyncStatus tss = new TableSyncStatus(needsUpdate, needsDelete);

                        // Every entry must exist before any request: every listener looks up its
                        // status by table name, and a finished table checks all the others.
                        this.tables.put(syncRowCount.getTableName(), tss);
                    }
                }

                // Tables that need updates start with a Volley request and fetch their deletes
                // after the response. Delete-only tables fetch and apply deletes synchronously
                // here, so the last of them can finish the pass inside this loop.
                for (SyncObject row: rows) {
                    if (row instanceof SyncRowCount) {
                        TableSyncStatus tss = this.tables.get(((SyncRowCount) row).getTableName());

                        if (tss.needsUpdate) {
                            this.requestNewAndUpdated((SyncRowCount)row);
                        } else if (tss.needsDelete) {
                            this.requestDeletes((SyncRowCount)row);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns false while any table is still pending. It returns true once the pass has finished,
     * including when this call finishes it, and also when the map is empty.
     */
    protected boolean checkAndFinishSync() throws InterruptedException {
        if (!this.syncing.get()) return true; // already finished: a table's deletes finish it before its update response does
        if (!this.tables.isEmpty()) {
            // After an interrupt, the first check made while still syncing throws; its caller ends
            // the pass through logSyncFailure, and later checks return early.
            this.checkInterrupt(); // don't finish sync if interrupted
            for (String table: this.tables.keySet()) {
                if (!this.tables.get(table).isDone()) {
                    return false;
                }
            }

            // Errored tables are left out, and so are tables that needed nothing.
            List<String> updatedTables = new ArrayList<String>();
            for (String table: this.tables.keySet()) {
                TableSyncStatus t = this.tables.get(table);
                if (!t.didError && t.hasChanged()) {
                    updatedTables.add(table);
                }
            }
            if (!updatedTables.isEmpty()) {
                this.sendMessage(updatedTables);
            }

            // save down sync date setting
            DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", this.currentDownSyncBasisDate);
            finishedExecuting(0);

            return true;
        }
        
        return true;
    }
    
    private void requestNewAndUpdated(final SyncRowCount row) {
        // Guards direct calls; syncWithStreamingAPI calls this only when the sum is positive.
        if (row.getUpdatedCount().intValue() + row.getNewCount().intValue() == 0) {
            return; 
        }
        
        Response.Listener<String> responseListener = new SyncStringListener(row);
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Marks the table as done with an error, so its delete phase is skipped and it is
                // not reported as updated.
                DatabaseSync.this.tables.get(row.getTableName()).didError = true;
                if (error.networkResponse != null) {
                    // Decoded with the platform default charset.
                    String body = new String(error.networkResponse.data);
                    CCLogger.error(TAG, "requestNewAndUpdated: ",
                            String.format("error occured.  statusCode=%s, message=%s", error.networkResponse.statusCode, body));
                }
                try {
                    checkAndFinishSync();
                } catch (InterruptedException e) {
                    logSyncFailure(e);
                }
            }
        };

        StringRequest request = new StringRequest(
                row.getChangesUrl(),
                responseListener,
                errorListener);

        // On each retry DefaultRetryPolicy adds the timeout multiplied by the backoff multiplier,
        // so a multiplier of 1 doubles it: the first try waits 10 s and the single retry waits 20
        // s.
        final int sTimeoutInMillis = 10000;
        final int maxRetries = 1;
        final float noBackOff = 1f;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(sTimeoutInMillis, maxRetries, noBackOff);
        request.setRetryPolicy(retryPolicy);
        // Responses go to SyncStringListener and errors to the listener above.
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    private void requestDeletes(final SyncRowCount syncRowCount) {
        int deletedCount = syncRowCount.getDeletedCount();
        // A zero count does nothing, not even a finish check.
        if (deletedCount >= 1) {
            if (DEBUG) {
                CCLogger.verbose(TAG, "requestDeletes:", "fetching deletes for table " + syncRowCount.getTableName());
            }
            try {
                // A blocking HTTP fetch on the thread that called sync, whether the call comes
                // from the start loop or from the handler.
                final List<DeletedItem> deletedItems = this.helper.fetchDeletedFor(syncRowCount);
                // All deletes run in one transaction in the EVENT context; yieldIfContendedSafely
                // between items lets other database users in during a long list.
                boolean ok = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(
                        DBContext.DBContextType.EVENT,
                        new DBTransaction() {
                            @Override
                            public boolean runWithDb(SQLiteDatabaseHolder databaseHolder) {
                                for (DeletedItem deletedItem : deletedItems) {
                                    deletedItem.deleteLocalItem(false);
                                    databaseHolder.yieldIfContendedSafely();
                                }
                                return true;
                            }
                        });
                // A false result marks the table errored, and the check below then runs.
                if (ok) {
                    this.tables.get(syncRowCount.getTableName()).hasSyncedDeletes = true;
                    try {
                        this.checkAndFinishSync();
                    } catch (InterruptedException e) {
                        logSyncFailure(e);
                    }
                } else {
                    this.tables.get(syncRowCount.getTableName()).didError = true;
                }
            } catch (SyncException e) {
                this.tables.get(syncRowCount.getTableName()).didError = true;
                CCLogger.error(TAG, "requestDeletes: ", String.format("did error with message: %s", e.getMessage()));
            } catch (InterruptedException e) {
                // An interrupt during the fetch only marks this table errored; the pass fails only
                // if a later check sees the flag.
                this.tables.get(syncRowCount.getTableName()).didError = true;
            }
            // An errored table may have been the last one pending.
            if (this.tables.get(syncRowCount.getTableName()).didError) {
                try {
                    this.checkAndFinishSync();
                } catch (InterruptedException e) {
                    logSyncFailure(e);
                }
            }
        }
    }

    public void addCallback(ISyncTaskCallback syncTaskCycleCallback) {
        this.callbacks.add(syncTaskCycleCallback);
    }

    /**
     * Sends the list of updated table names to each non-null callback.
     */
    private synchronized void sendMessage(Object message) {
        for (ISyncTaskCallback callback : callbacks) {
            if (callback != null) {
                callback.sendMessage(message);
            }
        }
    }

    /**
     * Throws only when a flag was supplied and set. The flag is not cleared here, so every later
     * check throws too.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }
    
    // status: 0 = success, 1 = failure, 2 = big sync
    private void finishedExecuting(int status) {
        // Cleared first so that any later checkAndFinishSync returns early.
        this.syncing.set(false);

        long syncEndTime = System.currentTimeMillis();
        // Measured from the start of sync, so it includes the row-count fetch.
        long deltaTime = syncEndTime - this.syncStartTime;
        switch (status) {
            // Big sync only increments a counter; its duration and row count are not logged.
            case 2:
                AnalyticsEngine.incrementBigSyncCount();
                break;
            default:
                AnalyticsEngine.logDownSyncDuration(deltaTime);
                AnalyticsEngine.logSyncRowChanges(this.totalSyncRowCount);
                if (status == 1) {
                    AnalyticsEngine.incrementDownSyncFailureCount();
                }
                // Success and failure both send the done message.
                SyncTaskHelper.sendDoneMessage(this, this.replyTo);
                break;
        }

        CCLogger.verbose(TAG, "sync", String.format("----- Sync Finished (%s) -----", deltaTime));
    }
    
    /**
     * Runs on the handler's thread once for each successful update response.
     */
    protected void onResponseThreaded(StringResponseContainer container) {
        try {
            if (DEBUG) {
                CCLogger.verbose(TAG, "onResponse: ", "sync result returned for table "
                        + container.syncRowCount.getTableName());
            }
            // Parses the whole response body and saves its objects; either exception below marks
            // only this table as errored.
            container.streamingJsonDeserializer.deserializeAndSaveObjects(container.response);

        } catch (SyncException e) {
            CCLogger.error(
                    TAG,
                    "onResponse: error for table " + container.syncRowCount.getTableName(),
                    e.getMessage());
            this.tables.get(container.syncRowCount.getTableName()).didError = true;
            try {
                this.checkAndFinishSync();
            } catch (InterruptedException e1) {
                logSyncFailure(e1);
            }
            return;
        } catch (DatabaseException e) {
            CCLogger.error(
                    TAG,
                    "onResponse: error for table " + container.syncRowCount.getTableName(),
                    e.getMessage());
            this.tables.get(container.syncRowCount.getTableName()).didError = true;
            try {
                this.checkAndFinishSync();
            } catch (InterruptedException e1) {
                logSyncFailure(e1);
            }
            return;
        }

        // A table's deletes follow its updates, so a table with both phases ends inside
        // requestDeletes; the check after it returns early if that call already finished the pass.
        this.tables.get(container.syncRowCount.getTableName()).hasSyncedUpdates = true;
        this.requestDeletes(container.syncRowCount);
        try {
            this.checkAndFinishSync();
        } catch (InterruptedException e) {
            logSyncFailure(e);
        }
    }
    
    /**
     * Carries one response from the Volley callback to the handler thread.
     */
    private static class StringResponseContainer {
        StreamingJsonDeserializer streamingJsonDeserializer;
        String response;
        SyncRowCount syncRowCount;
    }

    /**
     * One listener per request; the deserializer is chosen when the request is built.
     */
    private class SyncStringListener implements Response.Listener<String> 
    {
        private StringResponseContainer container;

        public SyncStringListener(SyncRowCount syncRowCount)
        {
            this.container = new StringResponseContainer();
            String tableName = syncRowCount.getTableName();
            // The people table gets its own deserializer; a null or any other name uses the
            // generic one.
            if (tableName != null && tableName.equals("people")) {
                this.container.streamingJsonDeserializer = new PersonDeserializer();
            }
            else {
                this.container.streamingJsonDeserializer = new StreamingJsonDeserializer(tableName);
            }
            this.container.syncRowCount = syncRowCount;
        }

        @Override
        public void onResponse(String response)
        {
            // Hands the body to the handler instead of parsing it inside the Volley callback.
            Message msg = Message.obtain();
            msg.what = 1;
            this.container.response = response;
            msg.obj = this.container;

            handler.sendMessage(msg);
        }

    }
}
