/*
 * Holds a list name and its level as unchanging values and carries them between Android components
 * as a Parcelable.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One level of a multi-level list: the list's name and the level (1 for the top level).
 */
public class ListTemplate implements Parcelable {

    private final String listName;
    private final int listLevel;

    public ListTemplate(String listName, int listLevel) {
        this.listName = listName;
        this.listLevel = listLevel;
    }

    protected ListTemplate(Parcel in) {
        // Reads the fields in the order writeToParcel writes them, name then level; changing one
        // order without the other mixes them up.
        listName = in.readString();
        listLevel = in.readInt();
    }

    public String getListName() {
        return listName;
    }

    public int getListLevel() {
        return listLevel;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(listName);
        dest.writeInt(listLevel);
    }

    public static final Parcelable.Creator<ListTemplate> CREATOR = new Parcelable.Creator<ListTemplate>() {
        @Override
        public ListTemplate createFromParcel(Parcel in) {
            return new ListTemplate(in);
        }

        @Override
        public ListTemplate[] newArray(int size) {
            return new ListTemplate[size];
        }
    };
}
