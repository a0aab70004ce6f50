/*
 * Model for rows of the schedule_items table, holding both sessions on the user's schedule and
 * personal appointments, told apart by whether activity_oid is set. forActivity and isScheduleItem
 * look up the row for a session oid. getInvitees joins the item's ScheduleItemInvitee rows to
 * Attendee rows by ident. Start and end times are written with putEventTimeZone and read with
 * getAsEventDate, so each pair must stay matched.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Row of the "schedule_items" table: a session the user added to the schedule (activity_oid set)
 * or a personal appointment (activity_oid null). Times are in the event's time zone.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject {

    public ScheduleItem() {
        super();
    }

    public ScheduleItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // is_editable has no accessor here; ScheduleItemInvitee counts only invitations to items
        // where it is 0.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("activity_oid", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class);
        toReturn.put("is_all_day", Boolean.class);
        toReturn.put("location_name", String.class);
        toReturn.put("location_oid", String.class);
        toReturn.put("notes", String.class);
        toReturn.put("is_editable", Boolean.class);
        toReturn.put("organizer", String.class);
        toReturn.put("organizer_ident", String.class);
        return toReturn;
    }

    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    /**
     * Whether the session with this oid is on the user's schedule.
     */
    public static boolean isScheduleItem(String activityOid) {
        // Delegates to forActivity, so a null oid gives false without a query.
        return forActivity(activityOid) != null;
    }

    public static ScheduleItem forActivity(String activityOid) {
        // A null oid returns null without querying.
        return activityOid == null ? null : findFirstByField(ScheduleItem.class, "activity_oid", activityOid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setActivityOid(String activityOid) {
        put("activity_oid", activityOid);
    }

    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date start) {
        putEventTimeZone("start_datetime", start);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date end) {
        putEventTimeZone("end_datetime", end);
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public void setLocationName(String locationName) {
        put("location_name", locationName);
    }

    public String getNotes() {
        return getAsString("notes");
    }

    public void setNotes(String notes) {
        put("notes", notes);
    }

    /**
     * The item's invitees keyed by attendee oid, each as the invitee row's JSON (ident, names,
     * state). Invitees who are not on the attendee list are left out.
     */
    public Map<String, JSONObject> getInvitees() {
        Map<String, JSONObject> invitees = new HashMap<String, JSONObject>();
        // An item without an oid gives an empty map.
        if (getOid() != null) {
            List<ScheduleItemInvitee> rows = findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?", new String[]{getOid()}, null);
            for (ScheduleItemInvitee invitee : rows) {
                // One Attendee lookup is made per invitee row, and an ident with no attendee is
                // skipped.
                Attendee attendee = findFirstByField(Attendee.class, "ident", invitee.getIdent());
                if (attendee != null) {
                    // A HashMap keyed by attendee oid keeps no order, and two invitee rows for the
                    // same attendee leave only the later one. For example, rows for idents a1 and
                    // a2, where only a1 matches attendee X, give {X: JSON of the a1 row}.
                    invitees.put(attendee.getOid(), invitee.toJSON());
                }
            }
        }
        return invitees;
    }
}
