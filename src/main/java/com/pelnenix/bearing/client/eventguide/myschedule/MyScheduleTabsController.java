/*
 * Shows the schedule tabs opened on the user's own schedule. It overrides the starting tab and
 * builds its link from the active event's "my-schedule" list URI.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTabsFragment;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * nx://mySchedule: the schedule tabs opened on the user's own schedule.
 */
public class MyScheduleTabsController extends ScheduleTabsFragment {

    @Override
    protected int getDefaultTab() {
        return 1;
    }

    @Override
    public Uri getNxUrl() {
        // The active event comes from ActiveEventHelper and the list name is "my-schedule". The
        // calendar export in WriteCalendarPermissionDelegate queries this same list URI.
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "my-schedule").build();
    }
}
