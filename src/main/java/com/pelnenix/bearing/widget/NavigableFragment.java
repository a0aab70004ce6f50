package com.pelnenix.bearing.widget;

/**
 * A center fragment of the event guide. The guide refreshes the navigable list of its recycler
 * when the event's content changes.
 */
public interface NavigableFragment {

    /**
     * The recycler showing a {@link NavigableAdapter}, or null when the screen has none.
     */
    BetterRecyclerView getRecycler();
}
