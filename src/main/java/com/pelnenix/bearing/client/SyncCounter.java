/*
 * Counts the running event-context activities and starts or stops synchronization to match.
 * Callers pass activities to increment, ensure and decrement. syncIsEnabled records whether this
 * class last started or stopped SynchronizationClient. Stopping waits five seconds, so moving
 * between event activities does not restart sync. Showing any other activity stops sync at once.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.TimeUnit;

/**
 * The purpose of this class is to track if and when sync should be running.
 */
class SyncCounter {

    private static final String TAG = SyncCounter.class.getSimpleName();

    int syncableActivityCount = 0;
    /**
     * The Handler is bound to the constructing thread's Looper, so delayed stops run on that
     * thread, and the thread must have a Looper.
     */
    Handler handler = new Handler();
    boolean syncIsEnabled;
    private Runnable delayedStop;

    public void increment(Activity activity) {
        if (activity instanceof ActiveEventHelper.IActiveEventContext) {
            syncableActivityCount += 1;

            if (syncShouldRun()) {
                if (!syncIsEnabled) {
                    // Start sync
                    CCLogger.verbose(TAG, "increment: ", "will start sync");
                    SynchronizationClient.getInstance().startSync(0);
                    syncIsEnabled = true;
                } else {
                    // don't stop it then
                    handler.removeCallbacks(delayedStop);
                }
            }
        } else {
            // An activity that is not an event context leaves the count unchanged but stops sync
            // immediately.
            if (syncIsEnabled) {
                stopSync();
            }
        }
    }

    public void ensure(Activity activity) {
        if (activity instanceof ActiveEventHelper.IActiveEventContext) {
            if (syncShouldRun() && !syncIsEnabled) {
                CCLogger.verbose(TAG, "ensure: ", "resume/start sync due to sync was stopped unintentionally.");
                SynchronizationClient.getInstance().startSync(0);
                syncIsEnabled = true;
            }
        }
    }

    public void decrement(Activity activity) {
        if (activity instanceof ActiveEventHelper.IActiveEventContext) {
            syncableActivityCount -= 1;

            if (!syncShouldRun() && syncIsEnabled) {
                // Stop sync.
                CCLogger.verbose(TAG, "decrement: ", "will stop sync");
                delayedStop = new Runnable() {
                    @Override
                    public void run() {
                        CCLogger.verbose(TAG, "run:", "stopping sync");
                        stopSync();
                    }
                };

                handler.postDelayed(delayedStop, TimeUnit.SECONDS.toMillis(5));
            }
        }
    }

    private void stopSync() {
        SynchronizationClient.getInstance().stopSync();
        syncIsEnabled = false;
        // Clears any queued delayed stop, so an immediate stop from increment is not followed by a
        // second stop.
        handler.removeCallbacks(delayedStop);
        MapInflateManager.getInstance().stop();
        // Records when sync stopped, in epoch milliseconds, against the currently selected event.
        PreferencesHelper.setInactivityTimestampForEvent(Event.getSelectedEventOid(), System.currentTimeMillis());
    }

    public boolean syncShouldRun() {
        return syncableActivityCount > 0;
    }
}
