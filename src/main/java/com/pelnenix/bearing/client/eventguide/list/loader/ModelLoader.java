package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a {@link CursorModel} in the background, like a CursorLoader: each load delivers a
 * loaded copy of the ongoing model, reloads when the rows change, and closes the rows of the copy
 * it replaces.
 */
public class ModelLoader extends AsyncTaskLoader<CursorModel<?>> {

    private final CursorModel<?> ongoingModel;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private CursorModel<?> result;

    public ModelLoader(Context context, CursorModel<?> model) {
        super(context);
        this.ongoingModel = model;
    }

    /**
     * The model this loader loads (the one given to the constructor).
     */
    public CursorModel<?> getOngoingModel() {
        return ongoingModel;
    }

    @Override
    public CursorModel<?> loadInBackground() {
        Cursor cursor = ongoingModel.query();
        if (cursor != null) {
            cursor.getCount();
            cursor.registerContentObserver(observer);
        }
        return ongoingModel.copyWithCursor(cursor);
    }

    @Override
    public void deliverResult(CursorModel<?> data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        CursorModel<?> old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(CursorModel<?> data) {
        if (data != null) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (result != null) {
            result.close();
        }
        result = null;
    }
}
