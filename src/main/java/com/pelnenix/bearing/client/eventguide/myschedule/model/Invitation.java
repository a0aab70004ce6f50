/*
 * Holds one invitation read from the database as a set of final fields, with the user's answer
 * kept as a ScheduleItemInvitee.State; getScheduleItemNxUrl turns the appointment's oid into its
 * detail link.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.model;

import android.net.Uri;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.Date;

/**
 * An appointment of another attendee that invites the user, with the user's answer.
 */
public class Invitation {
    /**
     * Oid of the appointment row in schedule_items, also used as the oid parameter of the detail
     * link.
     */
    private final String scheduleItemOid;
    private final String name;
    private final Date start;
    private final Date end;
    private final String locationName;
    private final String organizer;
    private final ScheduleItemInvitee.State state;

    public Invitation(String scheduleItemOid, String name, Date start, Date end, String locationName,
                      String organizer, ScheduleItemInvitee.State state) {
        this.scheduleItemOid = scheduleItemOid;
        this.name = name;
        this.start = start;
        this.end = end;
        this.locationName = locationName;
        this.organizer = organizer;
        this.state = state;
    }

    public String getScheduleItemOid() {
        return scheduleItemOid;
    }

    public String getName() {
        return name;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getOrganizer() {
        return organizer;
    }

    public ScheduleItemInvitee.State getState() {
        return state;
    }

    /**
     * The appointment's detail page.
     */
    public String getScheduleItemNxUrl() {
        return Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "schedule_items")
                .appendQueryParameter("oid", scheduleItemOid).build().toString();
    }
}
