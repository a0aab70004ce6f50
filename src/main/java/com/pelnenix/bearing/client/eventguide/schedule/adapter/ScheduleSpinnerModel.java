package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The entries of the schedule day spinner. Each entry has an identifier: an event day as
 * "yyyy-MM-dd" (event time zone), "before" for sessions before the first event day, "after" for
 * sessions after the last one. The list query of an entry matches the date part of the view's
 * start_datetime against getFormattedTime.
 */
public class ScheduleSpinnerModel implements Parcelable {
    public static final String BEFORE = "before";
    public static final String AFTER = "after";

    private final Uri listUri;
    private final ArrayList<String> identifiers = new ArrayList<String>();

    public ScheduleSpinnerModel(Uri listUri) {
        this.listUri = listUri;
    }

    protected ScheduleSpinnerModel(Parcel in) {
        listUri = in.readParcelable(Uri.class.getClassLoader());
        in.readStringList(identifiers);
    }

    public static final Creator<ScheduleSpinnerModel> CREATOR = new Creator<ScheduleSpinnerModel>() {
        @Override
        public ScheduleSpinnerModel createFromParcel(Parcel in) {
            return new ScheduleSpinnerModel(in);
        }

        @Override
        public ScheduleSpinnerModel[] newArray(int size) {
            return new ScheduleSpinnerModel[size];
        }
    };

    /**
     * The list Uri without the day segment: content://authority/{event oid}/{list type}.
     */
    public Uri getBaseListUri() {
        List<String> segments = listUri.getPathSegments();
        Uri.Builder builder = listUri.buildUpon().path(null);
        for (int i = 0; i < Math.min(2, segments.size()); i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }

    static SimpleDateFormat dayFormat(Event event) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (event != null && event.getTimeZone() != null) {
            format.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));
        }
        return format;
    }

    /**
     * The event days from its start to its end date, in the event's time zone.
     */
    static List<String> eventDays(Event event) {
        List<String> days = new ArrayList<String>();
        if (event != null && event.getStartDate() != null) {
            SimpleDateFormat format = dayFormat(event);
            Calendar day = Calendar.getInstance(format.getTimeZone());
            day.setTime(event.getStartDate());
            Date end = event.getEndDate() != null ? event.getEndDate() : event.getStartDate();
            String last = format.format(end);
            String current = format.format(day.getTime());
            while (current.compareTo(last) <= 0 && days.size() < 366) {
                days.add(current);
                day.add(Calendar.DAY_OF_MONTH, 1);
                current = format.format(day.getTime());
            }
        }
        return days;
    }

    void setIdentifiers(List<String> newIdentifiers) {
        identifiers.clear();
        identifiers.addAll(newIdentifiers);
    }

    public int getCount() {
        return identifiers.size();
    }

    public String identifierForPosition(int position, Event event) {
        return (position >= 0 && position < identifiers.size()) ? identifiers.get(position) : null;
    }

    /**
     * The position of a day identifier; a day outside the event days falls into the before or
     * after entry when there is one, otherwise -1.
     */
    public int positionForTime(String identifier, Event event) throws ParseException {
        if (identifier == null) {
            return -1;
        }
        int position = identifiers.indexOf(identifier);
        if (position == -1 && !BEFORE.equals(identifier) && !AFTER.equals(identifier)) {
            String day = dayFormat(event).format(dayFormat(event).parse(identifier));
            List<String> days = eventDays(event);
            if (!days.isEmpty() && day.compareTo(days.get(0)) < 0) {
                position = identifiers.indexOf(BEFORE);
            } else if (!days.isEmpty() && day.compareTo(days.get(days.size() - 1)) > 0) {
                position = identifiers.indexOf(AFTER);
            }
        }
        return position;
    }

    public boolean isBeforeBucket(int position) {
        return BEFORE.equals(identifierForPosition(position, null));
    }

    public boolean isAfterBucket(int position) {
        return AFTER.equals(identifierForPosition(position, null));
    }

    /**
     * The list selection for an entry; its one argument is the entry's formatted time.
     */
    public String selectionForPosition(int position) {
        if (isBeforeBucket(position)) {
            return "date(start_datetime) < ?";
        } else if (isAfterBucket(position)) {
            return "date(start_datetime) > ?";
        }
        return "date(start_datetime) = ?";
    }

    /**
     * The day the entry's selection compares with: the day itself, or the first (before) or last
     * (after) event day.
     */
    String dayForPosition(int position) {
        if (isBeforeBucket(position)) {
            return identifiers.size() > 1 ? identifiers.get(1) : "";
        } else if (isAfterBucket(position)) {
            return identifiers.size() > 1 ? identifiers.get(identifiers.size() - 2) : "";
        }
        String identifier = identifierForPosition(position, null);
        return identifier != null ? identifier : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(listUri, flags);
        dest.writeStringList(identifiers);
    }
}
