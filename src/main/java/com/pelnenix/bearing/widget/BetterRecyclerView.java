/*
 * Hides the list and shows a separate empty view while the attached adapter reports zero items. An
 * observer stays registered on the current adapter, so inserts, removals and full changes recheck
 * the count. Setting the adapter, the empty view or the mode also triggers a recheck. With no
 * adapter the list counts as not empty.
 */
package com.pelnenix.bearing.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * A RecyclerView that shows an empty view instead of itself while its adapter has no rows. The
 * empty view mode picks the message of an empty TextView from R.array.recycler_empty_messages.
 */
public class BetterRecyclerView extends RecyclerView {

    private View emptyView;
    /**
     * Defaults to 0, which picks the first entry of the messages array.
     */
    private int emptyViewMode;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public BetterRecyclerView(Context context) {
        super(context);
    }

    public BetterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            // Detaching from the old adapter stops its later changes from toggling visibility for
            // a list that no longer shows it.
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public View getEmptyView() {
        return emptyView;
    }

    /**
     * Picks the empty message: the entry at this index of R.array.recycler_empty_messages.
     */
    public void setEmptyViewMode(int emptyViewMode) {
        this.emptyViewMode = emptyViewMode;
        updateEmptyView();
    }

    void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        if (emptyView instanceof TextView) {
            CharSequence[] messages = getResources().getTextArray(R.array.recycler_empty_messages);
            // An index outside the array leaves the current text alone; for example, with three
            // messages, mode 2 sets the third one and mode 3 changes nothing.
            if (emptyViewMode >= 0 && emptyViewMode < messages.length) {
                ((TextView) emptyView).setText(messages[emptyViewMode]);
            }
        }
        // A null adapter counts as non-empty, so the list stays visible and the empty view stays
        // hidden until an adapter is set.
        boolean empty = getAdapter() != null && getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
