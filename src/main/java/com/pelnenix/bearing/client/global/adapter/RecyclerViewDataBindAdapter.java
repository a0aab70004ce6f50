package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter whose rows come from several {@link RecyclerViewDataBinder}s; each view
 * type belongs to one binder.
 */
public abstract class RecyclerViewDataBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The binder that owns the given view type.
     */
    public abstract RecyclerViewDataBinder getDataBinder(int viewType);

    /**
     * The position of the given adapter position within its binder's rows.
     */
    public abstract int getBinderPosition(int position);

    /**
     * Redraws after the rows of the given binder changed (their number may have changed too).
     */
    public void notifyBinderDataSetChanged(RecyclerViewDataBinder binder) {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getDataBinder(viewType).newViewHolder(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getDataBinder(holder.getItemViewType()).bindViewHolder(holder, getBinderPosition(position));
    }
}
