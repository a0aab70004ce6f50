package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * Loads a {@link PagedModel} page by page: the first load fetches the first page, and each page
 * request the model broadcasts makes the loader fetch the next one.
 */
public class PagedListLoader extends AsyncTaskLoader<PagedListLoader.PagedModel<?>> {

    static final String ACTION_LOAD_PAGE = "com.pelnenix.pagedListLoadPage";

    private final PagedModel<?> model;
    private BroadcastReceiver pageReceiver;

    public PagedListLoader(Context context, PagedModel<?> model) {
        super(context);
        this.model = model;
    }

    @Override
    public PagedModel<?> loadInBackground() {
        model.loadWithMore(model.isLoaded());
        return model;
    }

    @Override
    protected void onStartLoading() {
        if (pageReceiver == null) {
            pageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getIntExtra("model", 0) == System.identityHashCode(model)) {
                        onContentChanged();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(pageReceiver, new IntentFilter(ACTION_LOAD_PAGE));
        }
        if (takeContentChanged() || !model.isLoaded()) {
            forceLoad();
        } else {
            deliverResult(model);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (pageReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pageReceiver);
            pageReceiver = null;
        }
    }

    /**
     * A model loaded in pages. loadWithMore(true) appends the next page.
     */
    public abstract static class PagedModel<T> extends Model<T> {

        /**
         * Asks the loader of this model for the next page.
         */
        public void broadcastPageLoad() {
            Intent intent = new Intent(ACTION_LOAD_PAGE);
            intent.putExtra("model", System.identityHashCode(this));
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }
}
