package com.pelnenix.bearing.client.eventguide.detail;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Handles the full-session choice for removing from the schedule, then refreshes the schedule
 * buttons.
 */
class DetailFragment$4$1 implements Runnable {
    final DetailFragment$4 outer;
    final SyncObject item;

    DetailFragment$4$1(DetailFragment$4 outer, SyncObject item) {
        this.outer = outer;
        this.item = item;
    }

    public void run() {
        if(DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
        }

        // Items that are not a Session skip removal but still refresh the buttons.
        if(this.item instanceof Session) {
            SubsessionHelper.unScheduleGroup(this.item);
        }

        this.outer.fragment.setupScheduleButtonVisibility();
    }
}
