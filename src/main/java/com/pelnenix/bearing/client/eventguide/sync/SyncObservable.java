package com.pelnenix.bearing.client.eventguide.sync;

import java.util.Observable;

/**
 * Holds the current sync state and tells its observers when it changes. States: 0 idle, 1 syncing,
 * 2 big sync started, 3 big sync in progress, 4 big sync succeeded, 5 big sync failed. Setting the
 * state it already has notifies nobody, so a failure reported twice restarts sync only once.
 */
public class SyncObservable extends Observable {

    private int syncState;

    public synchronized int getSyncState() {
        return syncState;
    }

    public void setSyncState(int state) {
        synchronized (this) {
            if (syncState == state) {
                return;
            }
            syncState = state;
            setChanged();
        }
        notifyObservers(state);
    }
}
