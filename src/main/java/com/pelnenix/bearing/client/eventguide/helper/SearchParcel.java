/*
 * Holds the state of a search box as a Parcelable so it can be saved and restored: the text being
 * typed, the last submitted query and whether the search view is expanded.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchParcel implements Parcelable {

    CharSequence ongoingSearch;
    CharSequence submittedSearch;
    boolean searchExpanded;

    public SearchParcel() {
        // Default constructor
    }

    /**
     * Reads fields in the same order writeToParcel writes them: ongoing text, expanded flag as 1
     * or 0, then submitted text. Changing either order corrupts restored state.
     */
    public SearchParcel(Parcel in) {
        this();
        this.ongoingSearch = in.readString();
        this.searchExpanded = (in.readInt() == 1);
        this.submittedSearch = in.readString();
    }

    public CharSequence getOngoingSearch() {
        // Null reads as an empty string, so writeToParcel never writes null and a restored parcel
        // has empty strings rather than nulls.
        return ongoingSearch == null ? "" : ongoingSearch;
    }

    public void setOngoingSearch(CharSequence ongoingSearch) {
        this.ongoingSearch = ongoingSearch;
    }

    public CharSequence getSubmittedSearch() {
        return submittedSearch != null ? submittedSearch : "";
    }

    public void setSubmittedSearch(CharSequence submittedSearch) {
        this.submittedSearch = submittedSearch;
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchOpened) {
        this.searchExpanded = searchOpened;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The CharSequence is flattened to a String here, so any styling on the text is lost.
        parcel.writeString(getOngoingSearch().toString());
        parcel.writeInt(searchExpanded ? 1 : 0);
        parcel.writeString(getSubmittedSearch().toString());
    }

    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel parcel) {
            return new SearchParcel(parcel);
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
