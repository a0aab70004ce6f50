/*
 * SessionDetailMainSection is a value object for a session detail header, created through its
 * nested Builder and passed between Android components as a Parcelable. The private constructor
 * copies every Builder field, and the Parcel constructor and writeToParcel handle the same fields
 * in one fixed order. Reminder, bookmark and schedule-action state can be changed after
 * construction through setters. The callback is never set by the Builder and is not written to the
 * parcel, so it must be attached with setSessionDetailMainCallback after building or after
 * unparcelling.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

/**
 * Object Value representing a Session Detail Header.
 */
public class SessionDetailMainSection implements Parcelable {

    private String oid;
    private String tableName;
    private String sessionName;
    private String time;
    private String imageUrl;
    private String locationName;
    private String locationOid;
    private String parentName;
    private String parentOid;
    private String trackName;
    private String trackColor;
    private String codeName;
    private boolean isSubsession;
    private boolean hasSubsessions;
    private boolean hasReminder;
    private boolean isBookmarked;
    /**
     * Kept only in memory; it is null after construction and after unparcelling until the setter
     * is called.
     */
    private SessionDetailMainCallback callback;
    private AvailableAction availableScheduleAction;

    /**
     * Copies every Builder field except the callback, which the Builder does not hold.
     */
    private SessionDetailMainSection(Builder builder) {

        oid = builder.oid;
        tableName = builder.tableName;
        sessionName = builder.sessionName;
        time = builder.time;
        imageUrl = builder.imageUrl;
        locationName = builder.locationName;
        locationOid = builder.locationOid;
        parentName = builder.parentName;
        parentOid = builder.parentOid;
        trackName = builder.trackName;
        trackColor = builder.trackColor;
        codeName = builder.codeName;
        isSubsession = builder.isSubsession;
        hasSubsessions = builder.hasSubsessions;
        hasReminder = builder.hasReminder;
        isBookmarked = builder.isBookmarked;
        availableScheduleAction = builder.availableScheduleAction;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected SessionDetailMainSection(Parcel in) {
        oid = in.readString();
        tableName = in.readString();
        sessionName = in.readString();
        time = in.readString();
        imageUrl = in.readString();
        locationName = in.readString();
        locationOid = in.readString();
        parentName = in.readString();
        parentOid = in.readString();
        trackName = in.readString();
        trackColor = in.readString();
        codeName = in.readString();
        // Booleans come back from single bytes, with any non-zero byte read as true.
        isSubsession = in.readByte() != 0;
        hasSubsessions = in.readByte() != 0;
        hasReminder = in.readByte() != 0;
        isBookmarked = in.readByte() != 0;
        // The action was written last as a Serializable and is cast back to AvailableAction here.
        availableScheduleAction = (AvailableAction) in.readSerializable();
    }

    /**
     * Required by Parcelable so the framework can rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SessionDetailMainSection> CREATOR = new Creator<SessionDetailMainSection>() {
        @Override
        public SessionDetailMainSection createFromParcel(Parcel in) {
            return new SessionDetailMainSection(in);
        }

        @Override
        public SessionDetailMainSection[] newArray(int size) {
            return new SessionDetailMainSection[size];
        }
    };

    public String getOid() {
        return oid;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTime() {
        return time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationOid() {
        return locationOid;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentOid() {
        return parentOid;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackColor() {
        return trackColor;
    }

    public String getCodeName() {
        return codeName;
    }

    public boolean isSubsession() {
        return isSubsession;
    }

    public boolean hasSubsessions() {
        return hasSubsessions;
    }

    public boolean hasReminder() {
        return hasReminder;
    }

    /**
     * Lets the header reflect a reminder change without rebuilding the whole section.
     */
    public void setHasReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * Lets the bookmark state be updated in place after construction.
     */
    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        this.callback = callback;
    }

    /**
     * This method sets the available action for the user for the schedule.
     * 
     * @param availableScheduleAction
     */
    public void setAvailableScheduleAction(AvailableAction availableScheduleAction) {
        // The only way to change the action after building, since the Builder has no method for
        // it.
        this.availableScheduleAction = availableScheduleAction;
    }

    /**
     * This method retrieves the available action for the user for the schedule.
     * 
     * @return availableScheduleAction
     */
    public AvailableAction getAvailableScheduleAction() {
        return availableScheduleAction;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the Parcel constructor: twelve strings, four boolean
        // bytes, then the action.
        dest.writeString(oid);
        dest.writeString(tableName);
        dest.writeString(sessionName);
        dest.writeString(time);
        dest.writeString(imageUrl);
        dest.writeString(locationName);
        dest.writeString(locationOid);
        dest.writeString(parentName);
        dest.writeString(parentOid);
        dest.writeString(trackName);
        dest.writeString(trackColor);
        dest.writeString(codeName);
        // Each boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isSubsession ? 1 : 0));
        dest.writeByte((byte) (hasSubsessions ? 1 : 0));
        dest.writeByte((byte) (hasReminder ? 1 : 0));
        dest.writeByte((byte) (isBookmarked ? 1 : 0));
        // The callback is deliberately absent from this list, so it does not survive parcelling.
        dest.writeSerializable(availableScheduleAction);
    }

    /**
     * Fields not set before build keep Java defaults: null for strings and false for booleans.
     */
    public static class Builder {

        private String oid;
        private String tableName;
        private String sessionName;
        private String time;
        private String imageUrl;
        private String locationName;
        private String locationOid;
        private String parentName;
        private String parentOid;
        private String trackName;
        private String trackColor;
        private String codeName;
        private boolean isSubsession;
        private boolean hasSubsessions;
        private boolean hasReminder;
        private boolean isBookmarked;
        /**
         * Since no Builder method sets this field, every built section starts with
         * NO_AVAILABLE_ACTION until setAvailableScheduleAction is called.
         */
        private AvailableAction availableScheduleAction = AvailableAction.NO_AVAILABLE_ACTION;

        /**
         * Each call creates a new section from the Builder's current values, so one Builder can
         * produce several independent sections.
         */
        public SessionDetailMainSection build() {
            return new SessionDetailMainSection(this);
        }

        /**
         * Each Builder method stores its value and returns the same Builder so calls can be
         * chained before build.
         */
        public SessionDetailMainSection.Builder oid(String oid) {
            this.oid = oid;
            return this;
        }

        public SessionDetailMainSection.Builder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public SessionDetailMainSection.Builder sessionName(String sessionName) {
            this.sessionName = sessionName;
            return this;
        }

        public SessionDetailMainSection.Builder time(String time) {
            this.time = time;
            return this;
        }

        public SessionDetailMainSection.Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SessionDetailMainSection.Builder locationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        public SessionDetailMainSection.Builder locationOid(String locationOid) {
            this.locationOid = locationOid;
            return this;
        }

        public SessionDetailMainSection.Builder parentName(String parentName) {
            this.parentName = parentName;
            return this;
        }

        public SessionDetailMainSection.Builder parentOid(String parentOid) {
            this.parentOid = parentOid;
            return this;
        }

        public SessionDetailMainSection.Builder trackName(String trackName) {
            this.trackName = trackName;
            return this;
        }

        public SessionDetailMainSection.Builder trackColor(String trackColor) {
            this.trackColor = trackColor;
            return this;
        }

        public SessionDetailMainSection.Builder codeName(String codeName) {
            this.codeName = codeName;
            return this;
        }

        public SessionDetailMainSection.Builder isSubsession(boolean isSubsession) {
            this.isSubsession = isSubsession;
            return this;
        }

        public SessionDetailMainSection.Builder hasSubsessions(boolean hasSubsessions) {
            this.hasSubsessions = hasSubsessions;
            return this;
        }

        public SessionDetailMainSection.Builder hasReminder(boolean hasReminder) {
            this.hasReminder = hasReminder;
            return this;
        }

        public SessionDetailMainSection.Builder isBookmarked(boolean isBookmarked) {
            this.isBookmarked = isBookmarked;
            return this;
        }
    }
}
