package com.pelnenix.bearing.client.eventguide.detail;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Handles the full-session choice for adding to the schedule, then refreshes the schedule buttons.
 */
class DetailFragment$3$1 implements Runnable {
    final DetailFragment$3 outer;
    final SyncObject item;

    DetailFragment$3$1(DetailFragment$3 outer, SyncObject item) {
        this.outer = outer;
        this.item = item;
    }

    public void run() {
        if(DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
        }

        // Items that are not a Session skip scheduling but still refresh the buttons.
        if(this.item instanceof Session) {
            SubsessionHelper.scheduleGroup(this.item);
        }

        this.outer.fragment.setupScheduleButtonVisibility();
    }
}
