/*
 * Holds one immutable schedule filter and carries it between Android components as a Parcelable.
 * Instances come only from the Builder or from a parcel, because the four-string constructor is
 * private. buildWithNoFilter gives the unfiltered "full_schedule" case, and isSpecificFilter tells
 * callers whether any narrowing applies.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The schedule filter chosen on the filter screen: a category ("full_schedule", "Bookmarks",
 * "Speakers", "Tracks", "Tags"), the view column it filters on, the chosen item's oid and the
 * name shown in the filter banner.
 */
public class ScheduleFilterObject implements Parcelable {
    /**
     * Null when the builder never set it, and isSpecificFilter then treats the object as no
     * filter.
     */
    private final String filterCategory;
    private final String filterColumnName;
    private final String filterItemOid;
    private final String filterDisplayName;

    private ScheduleFilterObject(String filterCategory, String filterColumnName, String filterItemOid, String filterDisplayName) {
        this.filterCategory = filterCategory;
        this.filterColumnName = filterColumnName;
        this.filterItemOid = filterItemOid;
        this.filterDisplayName = filterDisplayName;
    }

    /**
     * Reads the four strings in exactly the order writeToParcel writes them; reordering either
     * side would swap fields after a round trip.
     */
    protected ScheduleFilterObject(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<ScheduleFilterObject> CREATOR = new Creator<ScheduleFilterObject>() {
        @Override
        public ScheduleFilterObject createFromParcel(Parcel in) {
            return new ScheduleFilterObject(in);
        }

        @Override
        public ScheduleFilterObject[] newArray(int size) {
            return new ScheduleFilterObject[size];
        }
    };

    /**
     * True for any category other than none or the full schedule.
     */
    public static boolean isSpecificFilter(ScheduleFilterObject filterObject) {
        // A null object, a null category or "full_schedule" all mean unfiltered, so a "Tracks"
        // filter gives true and the result of buildWithNoFilter gives false.
        return filterObject != null && filterObject.filterCategory != null
                && !"full_schedule".equals(filterObject.filterCategory);
    }

    public String getFilterCategory() {
        return filterCategory;
    }

    public String getFilterColumnName() {
        return filterColumnName;
    }

    public String getFilterItemOid() {
        return filterItemOid;
    }

    public String getFilterDisplayName() {
        return filterDisplayName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filterCategory);
        dest.writeString(filterColumnName);
        dest.writeString(filterItemOid);
        dest.writeString(filterDisplayName);
    }

    /**
     * Fields left unset stay null in the built object, and each setter returns the builder so
     * calls chain.
     */
    public static class Builder {
        private String category;
        private String columnName;
        private String itemOid;
        private String displayName;

        public static ScheduleFilterObject buildWithNoFilter() {
            // Only the category is set; column, oid and display name stay null.
            return new Builder().category("full_schedule").build();
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder columnName(String columnName) {
            this.columnName = columnName;
            return this;
        }

        public Builder itemOid(String itemOid) {
            this.itemOid = itemOid;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public ScheduleFilterObject build() {
            // Each call makes a new object from the current values, so one builder can produce
            // several filters.
            return new ScheduleFilterObject(category, columnName, itemOid, displayName);
        }
    }
}
