package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Supplies one kind of rows of a {@link RecyclerViewDataBindAdapter}: it makes their view holders,
 * binds them, and says how many rows it has. Positions given to it count from its own first row.
 *
 * @param <T> the view holder type of its rows
 */
public abstract class RecyclerViewDataBinder<T extends RecyclerView.ViewHolder> {

    private final RecyclerViewDataBindAdapter dataBindAdapter;

    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter dataBindAdapter) {
        this.dataBindAdapter = dataBindAdapter;
    }

    public abstract T newViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(T holder, int position);

    public abstract int getItemCount();

    /**
     * Redraws this binder's rows.
     */
    public final void notifyBinderDataSetChanged() {
        dataBindAdapter.notifyBinderDataSetChanged(this);
    }
}
