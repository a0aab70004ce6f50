/*
 * An AsyncTaskLoader that reads all scans with Scan.findAll on a worker thread and keeps the last
 * list. While started, it watches the event's "scans" list uri through a ContentObserver. A change
 * calls onContentChanged, which reloads a started loader or marks the change for the next start.
 * onReset drops the list and unregisters the observer.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.List;

/**
 * Loads the event's lead scans (newest first) and loads them again whenever the scans change.
 */
class ScansLoader extends AsyncTaskLoader<List<Scan>> {

    /**
     * The observer's handler uses the main looper, so onChange, and with it onContentChanged, runs
     * on the main thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };
    private final Uri scansUri;
    private List<Scan> scans;
    private boolean observing;

    ScansLoader(Context context) {
        super(context);
        Event event = ActiveEventHelper.getActiveEvent(context);
        if (event == null) {
            event = Event.getSelectedEvent();
        }
        // The uri is built once, from the active event or else the selected event, and stays fixed
        // for this loader.
        scansUri = EventContentProvider.buildListUri(event, "scans").build();
    }

    @Override
    public List<Scan> loadInBackground() {
        return Scan.findAll();
    }

    @Override
    public void deliverResult(List<Scan> data) {
        scans = data;
        // The list is kept even while stopped, so the next onStartLoading can hand it over without
        // reloading.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // observing keeps the observer from being registered twice, and registration happens only
        // if the provider allows it for this uri.
        if (!observing && EventContentProvider.canRegisterWith(scansUri)) {
            getContext().getContentResolver().registerContentObserver(scansUri, true, observer);
            observing = true;
        }
        if (scans != null) {
            deliverResult(scans);
        }
        // Reloads when a change arrived while stopped or when nothing is cached yet.
        if (takeContentChanged() || scans == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // The load is cancelled before the cache is dropped and the observer is released.
        onStopLoading();
        scans = null;
        if (observing) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }
    }
}
