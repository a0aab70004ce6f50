/*
 * Appends one pending row after the rows of a wrapped adapter and draws it from pendingResId,
 * leaving every other row to that adapter. The row is there while the model is missing, has more
 * pages, or is a Model still loading or needing a reload; drawing it is what asks a loaded model
 * for its next page. The model is the wrapped adapter's model, taken once at construction.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * Wraps an adapter and adds one trailing pending row while the model is loading or has more to
 * load. Drawing that row asks a loaded model that has more for its next page.
 */
public class EndlessDataSourceAdapter extends ADataSourceAdapter {

    private final ADataSourceAdapter wrapped;
    private final int pendingResId;

    public EndlessDataSourceAdapter(Context context, ADataSourceAdapter wrapped, int pendingResId) {
        this.wrapped = wrapped;
        this.pendingResId = pendingResId;
        setContext(context);
        setModel(wrapped.getModel());
    }

    /**
     * Example: a Model in state loaded with hasMore false gives no pending row, and the same model
     * in state error also gives none.
     */
    private boolean showsPendingRow() {
        IModel model = getModel();
        if (model == null || model.hasMore()) {
            return true;
        }
        if (model instanceof Model) {
            Model.ModelState state = ((Model<?>) model).getState();
            return state == Model.ModelState.loading || state == Model.ModelState.needsReload;
        }
        return false;
    }

    private boolean isPendingRow(int position) {
        return position >= wrapped.getCount();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (showsPendingRow() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The pending row takes the type one past the wrapped adapter's last. For example, wrapped
        // types 0 and 1 give pending type 2, so a recycled view never crosses between a data row
        // and the pending row.
        return isPendingRow(position) ? wrapped.getViewTypeCount() : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPendingRow(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        IModel model = getModel();
        if (model != null && model.isLoaded() && model.hasMore()) {
            model.loadWithMore(true);
        }
        return convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(pendingResId, parent, false);
    }
}
