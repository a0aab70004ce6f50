/*
 * Model for rows of the schedule_item_invitees table, one per invited attendee and appointment,
 * with the answer kept as lowercase text in state. The State enum converts that text both ways.
 * The static queries find one invitee row or count the signed-in user's open invitations.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Row of the "schedule_item_invitees" table: one attendee (by ident) invited to an appointment,
 * with the answer state.
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject {

    public enum State {
        PENDING, ACCEPTED, DECLINED, TENTATIVE;

        /**
         * Case-insensitive; null or an unknown value is PENDING.
         */
        public static State from(String value) {
            if (value != null) {
                for (State state : values()) {
                    // Surrounding spaces and case are ignored, so " Accepted " gives ACCEPTED.
                    // "maybe", "" or null give PENDING, so getState never returns null.
                    if (state.name().equalsIgnoreCase(value.trim())) {
                        return state;
                    }
                }
            }
            return PENDING;
        }

        public String value() {
            // Lowercase name, e.g. "declined". from maps it back to the same constant, and the
            // count query compares lower(state) with 'pending'.
            return name().toLowerCase(Locale.US);
        }
    }

    public ScheduleItemInvitee() {
        super();
    }

    public ScheduleItemInvitee(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("schedule_item_oid", String.class);
        toReturn.put("ident", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("state", String.class);
        return toReturn;
    }

    public static final Parcelable.Creator<ScheduleItemInvitee> CREATOR = new Parcelable.Creator<ScheduleItemInvitee>() {
        @Override
        public ScheduleItemInvitee createFromParcel(Parcel in) {
            return new ScheduleItemInvitee(in);
        }

        @Override
        public ScheduleItemInvitee[] newArray(int size) {
            return new ScheduleItemInvitee[size];
        }
    };

    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid) {
        // If either key is null, the method returns null without querying.
        if (ident == null || scheduleItemOid == null) {
            return null;
        }
        return findFirstByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?", new String[]{ident, scheduleItemOid});
    }

    /**
     * How many appointments of others invite the signed-in user and still wait for an answer.
     */
    public static long countScheduleItemsInvitedTo(Context context) {
        String ident = User.getInstance().getIdent();
        // Without a signed-in ident there is nothing to match, so the count is 0.
        if (ident == null) {
            return 0;
        }
        // A null state counts as pending, as in State.from. Only items with is_editable = 0 count.
        // The matching rows are loaded and their number is returned.
        return findByCriteria(ScheduleItemInvitee.class,
                "ident = ? AND (state IS NULL OR lower(state) = 'pending') AND schedule_item_oid IN (SELECT oid FROM schedule_items WHERE is_editable = 0)",
                new String[]{ident}, null).size();
    }

    public String getScheduleItemOid() {
        return getAsString("schedule_item_oid");
    }

    public void setScheduleItemOid(String scheduleItemOid) {
        put("schedule_item_oid", scheduleItemOid);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    public State getState() {
        return State.from(getAsString("state"));
    }

    public void setState(State state) {
        // Stored through value(), so the column holds a lowercase name.
        put("state", state.value());
    }
}
