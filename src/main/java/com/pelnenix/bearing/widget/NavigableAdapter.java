/*
 * Shows a Navigable's grouped elements to a RecyclerView as one flat list, rebuilt from the
 * navigable's item map on every query. setData stores the navigable, hooks its change listener so
 * later changes redraw the list, and redraws at once; subclasses bind rows from getElements.
 */
package com.pelnenix.bearing.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter showing the elements of a {@link Navigable}, all groups one after
 * another. It redraws whenever the navigable gets a new group map.
 */
public abstract class NavigableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Navigable data;

    public Navigable getData() {
        return data;
    }

    public void setData(Navigable data) {
        this.data = data;
        if (data != null) {
            data.setItemsChangedListener(new Runnable() {
                @Override
                public void run() {
                    // The listener may run off the main thread, so the redraw is posted to the
                    // main looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }
        notifyDataSetChanged();
    }

    protected List<NavigableElement> getElements() {
        List<NavigableElement> elements = new ArrayList<>();
        if (data != null) {
            // Groups are joined in the map's iteration order; groups of 3 and 2 elements give 5
            // items.
            for (List<NavigableElement> group : data.getItemsMap().values()) {
                elements.addAll(group);
            }
        }
        return elements;
    }

    @Override
    public int getItemCount() {
        return getElements().size();
    }
}
