/*
 * Lays out the binders' rows back to back. Every call reads each binder's current item count, so a
 * binder whose count changes needs no bookkeeping here beyond a notify.
 */
package com.pelnenix.bearing.client.global.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its binders one after another in the order they were added; a binder's index is its
 * view type.
 */
public class RecyclerViewListBindAdapter extends RecyclerViewDataBindAdapter {

    private final List<RecyclerViewDataBinder> binders = new ArrayList<>();

    public void addBinder(RecyclerViewDataBinder binder) {
        binders.add(binder);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerViewDataBinder binder : binders) {
            count += binder.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Subtracts each binder's count until the result goes negative. With counts 3 and 2,
        // position 4 gives 1 and then -1, so it has view type 1. A binder with no rows is passed
        // over.
        int remaining = position;
        for (int i = 0; i < binders.size(); i++) {
            remaining -= binders.get(i).getItemCount();
            if (remaining < 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("no binder for position " + position);
    }

    @Override
    public RecyclerViewDataBinder getDataBinder(int viewType) {
        return binders.get(viewType);
    }

    @Override
    public int getBinderPosition(int position) {
        int start = 0;
        for (RecyclerViewDataBinder binder : binders) {
            if (position < start + binder.getItemCount()) {
                // Position 4 with counts 3 and 2 fails 4 < 3, moves start to 3, then passes 4 < 5
                // and returns 1.
                return position - start;
            }
            start += binder.getItemCount();
        }
        // A position past the last row gives -1.
        return -1;
    }
}
