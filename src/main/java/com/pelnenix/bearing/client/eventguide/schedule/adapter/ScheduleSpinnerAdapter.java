/*
 * Turns a ScheduleSpinnerModel into spinner rows. refresh computes the identifiers on a background
 * thread and stores them in the shared model on the main thread. Views and query arguments are
 * then read back from the model by position: day rows are labelled with the parsed day, and the
 * before and after rows with fixed strings.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Day spinner of the schedule: one entry per event day, plus "earlier" and "later" entries when
 * the list holds sessions outside the event days.
 */
public class ScheduleSpinnerAdapter extends BaseAdapter {
    private static final String TAG = ScheduleSpinnerAdapter.class.getSimpleName();

    private final Context context;
    private final ScheduleSpinnerModel model;

    public ScheduleSpinnerAdapter(Context context, ScheduleSpinnerModel model) {
        // Keeps only the application context, so the background loading holds no activity.
        this.context = context.getApplicationContext();
        this.model = model;
    }

    public ScheduleSpinnerModel getModel() {
        return model;
    }

    /**
     * Rebuilds the entries in the background from the event days and the list's start times, then
     * runs onDone on the main thread.
     */
    public void refresh(Context context, final Runnable onDone) {
        // The event is resolved on the calling thread before the task starts; a null context gives
        // a null event and therefore no days.
        final Event event = context != null ? ActiveEventHelper.getActiveEvent(context) : null;
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                return loadIdentifiers(event);
            }

            @Override
            protected void onPostExecute(List<String> identifiers) {
                // Model and adapter change together on the main thread, and onDone then sees the
                // new entries.
                model.setIdentifiers(identifiers);
                notifyDataSetChanged();
                if (onDone != null) {
                    onDone.run();
                }
            }
        }.execute();
    }

    List<String> loadIdentifiers(Event event) {
        List<String> days = ScheduleSpinnerModel.eventDays(event);
        List<String> identifiers = new ArrayList<String>();
        boolean before = false;
        boolean after = false;
        // With no event days, no query runs and the list ends up empty.
        if (!days.isEmpty()) {
            Cursor cursor = null;
            try {
                // Queries the list without its day segment and reads only start_datetime, so every
                // session of the list is checked.
                cursor = context.getContentResolver().query(model.getBaseListUri(), new String[]{"start_datetime"}, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String start = cursor.getString(0);
                    // The first ten characters are taken as a yyyy-MM-dd day, and shorter or null
                    // values are ignored. Because that format sorts like dates, string comparison
                    // with the first and last event day decides before and after.
                    if (start != null && start.length() >= 10) {
                        String day = start.substring(0, 10);
                        before |= day.compareTo(days.get(0)) < 0;
                        after |= day.compareTo(days.get(days.size() - 1)) > 0;
                    }
                }
            } catch (RuntimeException e) {
                // A failed query is logged and the flags found so far are kept, so the event days
                // still appear.
                CCLogger.warn(TAG, "loadIdentifiers", "list query failed: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Example: with event days A, B, C and one session a day after C, the result is [A, B, C,
        // after]; adding one session before A gives [before, A, B, C, after].
        if (before) {
            identifiers.add(ScheduleSpinnerModel.BEFORE);
        }
        identifiers.addAll(days);
        if (after) {
            identifiers.add(ScheduleSpinnerModel.AFTER);
        }
        return identifiers;
    }

    /**
     * Today's day when it is an event day, otherwise the first entry.
     */
    public String initDaySpinnerDefaultPosition(Event event, Calendar today) {
        // Today is formatted in the event's time zone, so the match uses the event's calendar day.
        String day = ScheduleSpinnerModel.dayFormat(event).format(today.getTime());
        if (ScheduleSpinnerModel.eventDays(event).contains(day)) {
            return day;
        }
        String first = model.identifierForPosition(0, event);
        // When there are no entries at all, today's day string is returned even though it is not
        // an event day.
        return first != null ? first : day;
    }

    /**
     * The argument of the entry's list selection.
     */
    public String getFormattedTime(int position) {
        return model.dayForPosition(position);
    }

    @Override
    public int getCount() {
        return model.getCount();
    }

    /**
     * The entry's day as a calendar in the event's time zone.
     */
    @Override
    public Object getItem(int position) {
        // Uses Event.getSelectedEvent for the time zone. An empty or unparsable day, as for an
        // unknown position, leaves the calendar at the current time.
        Event event = Event.getSelectedEvent();
        SimpleDateFormat format = ScheduleSpinnerModel.dayFormat(event);
        Calendar calendar = Calendar.getInstance(format.getTimeZone());
        try {
            calendar.setTime(format.parse(model.dayForPosition(position)));
        } catch (ParseException e) {
            // no day: keep now
        }
        return calendar;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Both the closed view and the drop-down rows come from here, and a recycled view is reused as
     * it is.
     */
    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        String label;
        if (model.isBeforeBucket(position)) {
            label = parent.getContext().getString(R.string.schedule_spinner_before);
        } else if (model.isAfterBucket(position)) {
            label = parent.getContext().getString(R.string.schedule_spinner_after);
        } else {
            Calendar day = (Calendar) getItem(position);
            // Formatted in the day's own time zone so the weekday and date match the event's day
            // rather than the device's.
            SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
            format.setTimeZone(day.getTimeZone());
            label = format.format(day.getTime());
        }
        view.setText(label);
        return view;
    }
}
