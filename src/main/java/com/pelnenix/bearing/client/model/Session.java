/*
 * Session is a synced record of the "activities" table whose values are kept by column name
 * through the inherited put and getAs methods. propertyNamesAndTypes declares those columns, and
 * propertyNames and propertyType are both derived from it. Location and track names are resolved
 * by looking up Location and Track records from the stored oids. Timing checks compare the start
 * and end against the current clock or against the currently selected Event. The reminder,
 * check-in, related-table and subsession methods read other records through the shared SyncObject
 * and EntityMetadata queries, keyed by this record's oid.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "activities")
public class Session extends SyncObject implements IRemindable {

    public Session() {
        super();
    }

    public Session(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass map so inherited columns come first; the LinkedHashMap keeps
        // insertion order, so these columns follow in the order listed.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("activity_description", String.class);
        toReturn.put("activity_code", String.class);
        toReturn.put("location_name", String.class);
        toReturn.put("location_oid", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class);
        toReturn.put("is_all_day", Boolean.class);
        toReturn.put("track_oid", String.class);
        toReturn.put("parent_activity_oid", String.class);
        toReturn.put("child_sort_order", Integer.class);
        toReturn.put("custom_one", String.class);
        toReturn.put("custom_two", String.class);
        toReturn.put("custom_three", String.class);
        toReturn.put("custom_four", String.class);
        toReturn.put("custom_five", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the whole column map on every call, so the key set always matches
        // propertyNamesAndTypes.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        // Returns null for a column name that is not declared.
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getSessionDescription() {
        return getAsString("activity_description");
    }

    public void setSessionDescription(String sessionDescription) {
        put("activity_description", sessionDescription);
    }

    public String getSessionCode() {
        return getAsString("activity_code");
    }

    public void setSessionCode(String sessionCode) {
        put("activity_code", sessionCode);
    }

    public String getLocationName() {
        // A stored location_oid takes precedence, and the stored location_name is then ignored; if
        // no Location with that oid exists the result is null rather than the stored name.
        String locationOid = getLocationOid();
        String locationName;
        if (locationOid == null) {
            locationName = this.getAsString("location_name");
        } else {
            Location location = Location.findFirstByOid(Location.class, locationOid);
            locationName = (location != null) ? location.getName() : null;
        }

        return locationName;
    }

    public void setLocationName(String locationName) {
        put("location_name", locationName);
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public void setLocationOid(String locationOid) {
        put("location_oid", locationOid);
    }

    public Date getStartDatetime() {
        // Dates are written with putEventTimeZone and read with getAsEventDate, so both setters
        // and getters must keep using this pair for values to round-trip.
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    public boolean getIsAllDay() {
        return getAsBoolean("is_all_day");
    }

    public void setIsAllDay(Boolean isAllDay) {
        put("is_all_day", isAllDay);
    }

    public String getTrackOid() {
        return getAsString("track_oid");
    }

    public void setTrackOid(String trackOid) {
        put("track_oid", trackOid);
    }

    public String getParentSessionOid() {
        return getAsString("parent_activity_oid");
    }

    public void setParentSessionOid(String parentSessionOid) {
        put("parent_activity_oid", parentSessionOid);
    }

    public Integer getColChildSortOrder() {
        return getAsInteger("child_sort_order");
    }

    public void setColChildSortOrder(Integer childSortOrder) {
        put("child_sort_order", childSortOrder);
    }

    public String getColCustomOne() {
        return getAsString("custom_one");
    }

    public void setColCustomOne(String customOne) {
        put("custom_one", customOne);
    }

    public String getColCustomTwo() {
        return getAsString("custom_two");
    }

    public void setColCustomTwo(String customTwo) {
        put("custom_two", customTwo);
    }

    public String getColCustomThree() {
        return getAsString("custom_three");
    }

    public void setColCustomThree(String customThree) {
        put("custom_three", customThree);
    }

    public String getColCustomFour() {
        return getAsString("custom_four");
    }

    public void setColCustomFour(String customFour) {
        put("custom_four", customFour);
    }

    public String getColCustomFive() {
        return getAsString("custom_five");
    }

    public void setColCustomFive(String customFive) {
        put("custom_five", customFive);
    }

    public String getTrackName() {
        // Yields null when no Track matches the stored track_oid.
        Track track = Track.findFirstByOid(Track.class, getTrackOid());
        String trackName = null;
        if (track != null) {
            trackName = track.getName();
        }
        return trackName;
    }

    @Override
    public String toString() {
        // Calls getLocationName, so it may run a Location lookup.
        return " name=" + getName() + " locationName=" + getLocationName() + " startDate=" + getStartDatetime();
    }

    /**
     * The check-in window opens 15 minutes before the start and closes once hasEnded is true; with
     * a 10:00 start, a check at 9:45 exactly passes because compareTo returns 0. It expects
     * non-null start and end dates, since Calendar.setTime reads the Date directly.
     */
    public boolean userCanCheckin() {
        boolean canCheckin = false;
        if (!this.hasEnded()) {
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(this.getStartDatetime());
            startDate.add(Calendar.MINUTE, -15);
            if (Calendar.getInstance().compareTo(startDate) >= 0) {
                canCheckin = true;
            } else {
                canCheckin = false;
            }
        }
        return canCheckin;
    }

    public boolean hasEnded() {
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(this.getEndDatetime());
        // Calendar.compareTo returns -1, 0 or 1, so ">= 1" means strictly after the end; at the
        // exact end instant the session has not yet ended.
        return Calendar.getInstance().compareTo(endDate) >= 1;
    }

    public boolean hasStarted() {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(this.getStartDatetime());
        // Uses the strict after, so at the exact start instant the session counts as not started.
        return Calendar.getInstance().after(startDate);
    }

    @Override
    public String getTableName() {
        return "activities";
    }

    @Override
    public String getReminderTitle() {
        return getName();
    }

    @Override
    public String getReminderText() {
        // Builds "start - end" with both times formatted in the selected event's time zone, then
        // appends ", " and the location when one resolves; with no location only the time range is
        // returned.
        String toReturn = String.format("%s - %s",
                DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()),
                DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()));

        // getLocationName is called twice here, so a located session may do two Location lookups.
        if (!TextUtils.isEmpty(getLocationName())) {
            toReturn += String.format(", %s", getLocationName());
        }
        return toReturn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Whether the session starts after the end of the selected event's last day.
     */
    public boolean startsAfterEventEnds() {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            return false;
        }

        Date sessionStart = getStartDatetime();
        // The event end is pushed to the end of its day in the event time zone, so a session late
        // on the last day still counts as inside the event.
        Date eventEnd = DateUtility.endOfDay(selectedEvent.getEndDate(), Event.getSelectedEventTimeZone());

        // Date.compareTo returns 1 only when the session start is strictly later; a null start
        // gives false.
        return ((sessionStart != null) && (sessionStart.compareTo(eventEnd) == 1));

    }

    /**
     * Whether the session ends before the selected event starts.
     * 
     * @return
     */
    public boolean endsBeforeEventStarts() {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            return false;
        }

        Date sessionEnd = getEndDatetime();
        // Unlike the end check, the event start is used as stored with no start-of-day adjustment,
        // and a session ending exactly at that instant is not reported as ending before.
        Date eventStart = selectedEvent.getStartDate();

        return ((eventStart != null) && (sessionEnd != null) && (sessionEnd.compareTo(eventStart) == -1));
    }

    /**
     * Checks if the user has already checked in to this session
     * 
     * @return true if has already checked in, false otherwise
     */
    public boolean userHasCheckedIn() {
        // Matches CompassItem rows that point at this session's oid in the activities table with
        // the CHECKIN share type; the values are placed inside single quotes in the criteria
        // string.
        String checkinQuery = String.format("%s = '%s'", "entity_table_name", "activities")
                + " and " + String.format("%s = '%s'", "entity_record_oid", getOid()) + " and "
                + String.format("%s = '%s'", "share_type", CompassItem.ShareType.CHECKIN);
        return SyncObject.findFirstByCriteria(CompassItem.class, checkinQuery) != null;
    }

    /**
     * Only "presenters" gets a join column from joinColumn; "related_activities" maps to null.
     */
    public List<String> getRelatedTables() {
        List<String> related = new ArrayList<String>();
        related.add("presenters");
        related.add("related_activities");
        return related;
    }

    public String joinColumn(String relatedTable) {
        if (relatedTable.equals("presenters")) {
            return "activity_oid";
        }
        return null;
    }

    public <T extends SyncObject> List<T> getRelatedObjectsForTable(String relatedTable, Class<T> type,
            String orderBy) {
        // For any table other than "presenters" the join column is null and is passed as such to
        // EntityMetadata.relatedEntities.
        String join = joinColumn(relatedTable);
        return EntityMetadata.relatedEntities(relatedTable, join, this.getOid(), orderBy, type);
    }

    public List<Session> getSubsessions() {
        // Selects child sessions whose parent_activity_oid equals this oid, ordered by start and
        // then end through the datetime() SQL function so stored timestamps sort chronologically.
        String criteria = "parent_activity_oid =?";
        String orderBy = "datetime(start_datetime) ASC, datetime(end_datetime) ASC ";

        return findByCriteria(Session.class, criteria, new String[] { getOid() }, orderBy);
    }
}
