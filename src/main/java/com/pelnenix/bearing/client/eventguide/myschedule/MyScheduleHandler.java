package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.UUID;

/**
 * Puts sessions on, and takes them off, the user's schedule (schedule_items rows made on this
 * client), and tells which schedule or check-in action a session offers.
 */
public class MyScheduleHandler {
    private static final String TAG = MyScheduleHandler.class.getSimpleName();

    /**
     * @return true when the session was added, false when it already was on the schedule
     */
    public static boolean addToSchedule(Session session) {
        if (session == null || session.getOid() == null || ScheduleItem.isScheduleItem(session.getOid())) {
            return false;
        }
        ScheduleItem item = new ScheduleItem();
        item.setOid(UUID.randomUUID().toString());
        item.setActivityOid(session.getOid());
        item.setName(session.getName());
        item.setStartDatetime(session.getStartDatetime());
        item.setEndDatetime(session.getEndDatetime());
        item.setLocationName(session.getLocationName());
        item.put("location_oid", session.getLocationOid());
        item.setUpdatedBy("C");
        try {
            item.save();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "addToSchedule", "could not save schedule item: " + e.getMessage());
            return false;
        }
        scheduleChanged();
        return true;
    }

    public static boolean addToSchedule(String tableName, String oid) {
        return "activities".equals(tableName) && addToSchedule(SyncObject.findFirstByOid(Session.class, oid));
    }

    /**
     * Removes a session ("activities" and its oid) or an appointment ("schedule_items" and its
     * oid, with its invitees).
     *
     * @return true when something was removed
     */
    public static boolean removeFromSchedule(String tableName, String oid) {
        ScheduleItem item = null;
        if ("activities".equals(tableName)) {
            item = ScheduleItem.forActivity(oid);
        } else if ("schedule_items".equals(tableName)) {
            item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }
        if (item == null) {
            return false;
        }
        List<ScheduleItemInvitee> invitees = SyncObject.findByCriteria(ScheduleItemInvitee.class,
                "schedule_item_oid = ?", new String[]{item.getOid()}, null);
        for (ScheduleItemInvitee invitee : invitees) {
            invitee.delete();
        }
        boolean removed = item.delete() > 0;
        if (removed) {
            scheduleChanged();
        }
        return removed;
    }

    /**
     * Tells the schedule lists that the user's schedule changed.
     */
    public static void scheduleChanged() {
        MyScheduleUpdateStatus.getInstance().setUpdated(true);
        Event event = Event.getSelectedEvent();
        Context context = ApplicationDelegate.getContext();
        if (event != null && context != null) {
            context.getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
            context.getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
        }
    }

    /**
     * CHECKED_IN after a check-in, CHECK_IN while the session's check-in window is open, otherwise
     * NO_AVAILABLE_ACTION.
     */
    public AvailableAction getNextAvailableCheckinUserAction(String tableName, String oid) {
        Session session = "activities".equals(tableName) ? SyncObject.findFirstByOid(Session.class, oid) : null;
        if (session == null || session.getStartDatetime() == null || session.getEndDatetime() == null) {
            return AvailableAction.NO_AVAILABLE_ACTION;
        }
        if (session.userHasCheckedIn()) {
            return AvailableAction.CHECKED_IN;
        }
        return session.userCanCheckin() ? AvailableAction.CHECK_IN : AvailableAction.NO_AVAILABLE_ACTION;
    }

    /**
     * ADD_TO_SCHEDULE or REMOVE_FROM_SCHEDULE for a session of an event with session scheduling,
     * otherwise NO_AVAILABLE_ACTION.
     */
    public AvailableAction getNextAvailableScheduleUserAction(String tableName, String oid) {
        Event event = Event.getSelectedEvent();
        if (!"activities".equals(tableName) || oid == null || event == null || !event.isSessionSchedulingEnabled()) {
            return AvailableAction.NO_AVAILABLE_ACTION;
        }
        return ScheduleItem.isScheduleItem(oid) ? AvailableAction.REMOVE_FROM_SCHEDULE : AvailableAction.ADD_TO_SCHEDULE;
    }
}
