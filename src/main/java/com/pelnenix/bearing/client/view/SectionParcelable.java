/*
 * Carries section start positions and titles as two parallel arrays, where index i of both
 * describes section i, and flattens them into a Parcel so that an adapter's sections survive state
 * saving.
 */
package com.pelnenix.bearing.client.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The sections of a {@link SimpleSectionedRecyclerViewAdapter}: for each section the position of
 * its first row in the wrapped adapter and its title.
 */
public class SectionParcelable implements Parcelable {

    private final int[] firstPositions;
    /**
     * The adapter reads the positions as ascending and expects one title for each position.
     */
    private final String[] titles;

    public SectionParcelable(int[] firstPositions, String[] titles) {
        this.firstPositions = firstPositions;
        this.titles = titles;
    }

    /**
     * Reads the arrays in the same order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    protected SectionParcelable(Parcel in) {
        firstPositions = in.createIntArray();
        titles = in.createStringArray();
    }

    public int[] getFirstPositions() {
        return firstPositions;
    }

    public String[] getTitles() {
        return titles;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(firstPositions);
        dest.writeStringArray(titles);
    }

    @Override
    public int describeContents() {
        // No file descriptors are stored.
        return 0;
    }

    public static final Creator<SectionParcelable> CREATOR = new Creator<SectionParcelable>() {
        @Override
        public SectionParcelable createFromParcel(Parcel in) {
            return new SectionParcelable(in);
        }

        @Override
        public SectionParcelable[] newArray(int size) {
            return new SectionParcelable[size];
        }
    };
}
