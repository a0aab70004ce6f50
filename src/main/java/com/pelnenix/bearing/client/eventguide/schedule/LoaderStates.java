package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.client.view.SimpleSectionedRecyclerViewAdapter;

/**
 * Reads the section state of the schedule's sectioned adapter.
 */
final class LoaderStates {

    private LoaderStates() {
    }

    /**
     * True when the sections were never computed or their computation was cancelled.
     */
    static boolean needsReload(int sectionState) {
        return sectionState == SimpleSectionedRecyclerViewAdapter.STATE_NONE
                || sectionState == SimpleSectionedRecyclerViewAdapter.STATE_CANCELLED;
    }
}
