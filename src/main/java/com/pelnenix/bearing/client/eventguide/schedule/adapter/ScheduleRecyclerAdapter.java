/*
 * Binds rows of a database Cursor to schedule list rows in a RecyclerView. A Model supplies the
 * column names to read, so one adapter serves both the activities view and the my-schedule view.
 * The adapter holds one shared cursor, moves it to each bound position and passes it to
 * ViewHolder.setItem. setItem fills the texts, dates and icon, stores the detail URL and oid used
 * by row clicks, and sets up the accessory button. A ChangesTracker is shared by the adapter and
 * every holder; the shared scheduleToggleListener reads the Bundle tag that initAccessoryImage
 * puts on the button and asks that tracker to toggle. setOnToggleListener must be called before
 * setCursor, because the listener only reaches the tracker created inside setCursor.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment;
import com.pelnenix.bearing.client.eventguide.schedule.schema.IGeneratedScheduleView;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesSchema;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VMyScheduleSchema;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import net.sqlcipher.CursorIndexOutOfBoundsException;

/**
 * The adapter creates only one view type; onBindViewHolder still checks the holder type before
 * casting it.
 */
public class ScheduleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ScheduleRecyclerAdapter.class.getSimpleName();
    /**
     * Only gates the verbose position log in ViewHolder.onClick.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    private final Model model;
    /**
     * Formats the start and end times after eventDateParser has turned the stored strings into
     * calendars.
     */
    private final DateFormat startEndTimePattern;
    /**
     * Built once in the constructor with the caller's time zone and shared by every holder, so all
     * stored times are read in that zone.
     */
    private final SimpleDateFormat eventDateParser;
    private NxUrlListener listener;
    /**
     * Stays null until setCursor receives a different cursor or setTracker is called; until then
     * toggle clicks change nothing.
     */
    private ChangesTracker tracker;
    private ChangesTracker.OnToggleListener onToggleListener;
    private ScheduleFragment.ScheduleAddEventListener scheduleAddEventListener;
    /**
     * Starts true, so new rows show the add toggle until enableScheduleAdd(false) is called.
     */
    private boolean scheduleAddEnabled = true;
    /**
     * One cursor instance serves every row; getItem moves it, so a holder reads it only during
     * setItem and keeps no reference to it.
     */
    private Cursor cursor;
    /**
     * Computed once in the constructor, so a later locale change is not reflected until a new
     * adapter is built.
     */
    private final String multiDayPattern;

    /**
     * Maps logical fields to column names of the queried view or table; a null or empty name tells
     * setItem and initAccessoryImage to skip that field.
     */
    public interface Model {
        String getOidColumn();

        /**
         * If this table doesn't have an alias entity oid, return null.
         *
         * @return Alias entity OID or null.
         */
        String getEntityOidColumn();

        String getNameColumn();

        String getLocationColumn();

        String getTrackColorColumn();

        String getTrackColumn();

        String getAssetUrlColumn();

        String getStartColumn();

        String getEndColumn();

        String getField(String field);

        String getTableName();
    }

    /**
     * Resolves each column through the schema's field map, so subclasses only have to name the oid
     * columns.
     */
    public static abstract class GeneratedViewAdapterModel implements Model {
        private IGeneratedScheduleView view;

        public GeneratedViewAdapterModel(IGeneratedScheduleView view) {
            this.view = view;
        }

        @Override
        public String getNameColumn() {
            return getField("name");
        }

        @Override
        public String getTableName() {
            return view.getTableName();
        }

        @Override
        public String getLocationColumn() {
            return getField("location_name");
        }

        @Override
        public String getTrackColumn() {
            return getField("track_name");
        }

        @Override
        public String getTrackColorColumn() {
            return getField("track_color");
        }

        @Override
        public String getAssetUrlColumn() {
            return getField("asset_url");
        }

        @Override
        public String getEndColumn() {
            return getField("end");
        }

        @Override
        public String getStartColumn() {
            return getField("start");
        }

        @Override
        public String getField(String field) {
            // Returns null when no schema view is set; otherwise returns what the schema's field
            // lookup gives for the key.
            return view != null ? view.getFields().get(field) : null;
        }
    }

    /**
     * Model for the activities listing; with no entity oid column, initAccessoryImage puts no
     * entity_oid into the toggle bundle.
     */
    public static class ScheduleAdapterModel extends GeneratedViewAdapterModel {

        public ScheduleAdapterModel() {
            super(new VActivitiesSchema());
        }

        @Override
        public String getOidColumn() {
            return "oid";
        }

        @Override
        public String getEntityOidColumn() {
            return null;
        }
    }

    /**
     * Model for the personal schedule; an empty activity_oid marks a row as a user appointment
     * rather than a scheduled activity (see isAppointment).
     */
    public static class MyScheduleAdapterModel extends GeneratedViewAdapterModel {

        public MyScheduleAdapterModel() {
            super(new VMyScheduleSchema());
        }

        @Override
        public String getOidColumn() {
            return "oid";
        }

        @Override
        public String getEntityOidColumn() {
            return "activity_oid";
        }

    }

    /**
     * Takes effect only for the tracker created on the next setCursor call with a different
     * cursor.
     */
    public void setOnToggleListener(ChangesTracker.OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }


    /**
     * Sets the cursor for for adapter.
     *
     * @param cursor Data source to bind
     */
    public void setCursor(Cursor cursor) {
        // A new tracker is created only when the cursor instance changes, so setting the same
        // cursor again keeps the pending toggles. The old cursor is not closed here.
        if (this.cursor != cursor) {
            setTracker(new ChangesTracker(onToggleListener));
        }
        this.cursor = cursor;

        notifyDataSetChanged();
    }

    /**
     * Get the cursor for adapter
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Enable check mark (schedule add).
     * @param addEnabled
     */
    public void enableScheduleAdd(boolean addEnabled) {
        // Notifies only on a real change, which avoids a full rebind when the same value is set
        // again.
        if (scheduleAddEnabled != addEnabled) {
            scheduleAddEnabled = addEnabled;
            notifyDataSetChanged();
        }
    }

    /**
     * Picks the month-and-day pattern shown for multi-day events. Before API 18 it uses the device
     * date order: if day comes first the pattern is "d MMM", otherwise "MMM d". From API 18 on it
     * asks the platform for the locale's best pattern for the "MMMd" skeleton.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected String getMultiDayPattern() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return ('d' == android.text.format.DateFormat
                    .getDateFormatOrder(ApplicationDelegate.getContext())[0])
                    ? "d MMM" : "MMM d";
        } else {
            return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
                    "MMMd");
        }
    }

    /**
     * Sets the click listener for the entire item.
     *
     * @param listener click listener for the item
     */
    public void setListener(NxUrlListener listener) {
        this.listener = listener;
    }

    public void setTracker(ChangesTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = inflater.inflate(R.layout.list_item_schedule_nue, parent, false);
        ViewHolder vh =
                new ViewHolder(model, itemView, startEndTimePattern, multiDayPattern, eventDateParser, scheduleToggleListener);
        // The tracker is set here and again in onBindViewHolder, because setCursor may have
        // replaced it since this holder was created.
        vh.setChangesTracker(this.tracker);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every adapter-level setting is pushed again on each bind, because holders are recycled
        // and the adapter's fields may have changed. enableScheduleAdd must run before setItem,
        // since setItem reads that flag in initAccessoryImage.
        if (holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            vh.setChangesTracker(this.tracker);
            vh.setScheduleToggleListener(scheduleToggleListener);
            vh.setListener(this.listener);
            vh.enableScheduleAdd(scheduleAddEnabled);
            vh.setItem(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows for a null or closed cursor, so nothing is bound from an unusable
        // cursor.
        return (cursor != null && !cursor.isClosed()) ? cursor.getCount() : 0;
    }

    /**
     * Returns the shared cursor itself, moved to the position, not a copy; returns null when the
     * cursor is missing or closed, and setItem then leaves the row unchanged. The result of
     * moveToPosition is not checked.
     */
    protected Cursor getItem(int position) {
        Cursor item = null;
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToPosition(position);
            item = cursor;
        }
        return item;
    }

    public interface NxUrlListener {
        void onOpenUrl(String nxUrl);
    }

    /**
     * Inner (non-static) class so that onClick can reach the adapter's scheduleAddEventListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView location;
        TextView track;
        Circle circle;
        TextView startTime;
        TextView startDate;
        TextView endTime;
        TextView endDate;
        ImageView icon;
        ImageButton scheduleToggle;

        DateFormat format;
        String nxUrl;
        String scheduleOid;

        private NxUrlListener nxUrlListener;
        /**
         * Set from the cursor position in setItem.
         */
        private int position; // record of current position for this view.
        private boolean schedAddEnabled;
        private ChangesTracker changesTracker;
        String multidayFormat;
        /**
         * Recomputed on every bind; it decides whether a row click opens the add-event screen or
         * the detail URL.
         */
        private boolean editScheduleEnabled;
        private final DateFormat dateParser;
        private final Model model;
        private View.OnClickListener scheduleToggleListener;

        public ViewHolder(Model model, View itemView, DateFormat format, String multidayFormat,
                          DateFormat dateParser, View.OnClickListener scheduleToggleListener) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.list_name);
            location = (TextView) itemView.findViewById(R.id.list_location);
            track = (TextView) itemView.findViewById(R.id.list_track);
            circle = (Circle) itemView.findViewById(R.id.list_track_circle);
            startTime = (TextView) itemView.findViewById(R.id.list_start_time);
            startDate = (TextView) itemView.findViewById(R.id.list_start_date);
            endTime = (TextView) itemView.findViewById(R.id.list_end_time);
            endDate = (TextView) itemView.findViewById(R.id.list_end_date);
            icon = (ImageView) itemView.findViewById(R.id.list_item_async_image);
            scheduleToggle = (ImageButton) itemView.findViewById(R.id.list_add_schedule);

            // The holder itself handles clicks on the whole row; the toggle button gets its own
            // listener in initAccessoryImage.
            itemView.setOnClickListener(this);

            this.format = format;
            this.multidayFormat = multidayFormat;
            this.dateParser = dateParser;
            this.model = model;
            this.scheduleToggleListener = scheduleToggleListener;
        }

        /**
         * Parses a stored timestamp with the shared parser and returns a calendar set to the
         * parser's time zone, so its day fields belong to the event's zone. Returns null after
         * logging a ParseException; callers then show empty text. A string without the ".SSS"
         * millisecond part does not match the pattern and fails.
         */
        protected Calendar parseDate(String date) {
            Calendar calendar = null;

            try {
                Date result = dateParser.parse(date);
                calendar = GregorianCalendar.getInstance();
                calendar.setTimeZone(this.dateParser.getTimeZone());
                calendar.setTime(result);
            } catch (ParseException e) {
                CCLogger.error(TAG, "parseDate: " ,e.getMessage());
            }
            return calendar;
        }

        /**
         * Builds the detail URL opened by a row click. A user appointment points to the
         * schedule_items table with the row's own oid. Any other row points to activities, with
         * the oid from getOidFromCurrentColumn: activity_oid in the my-schedule view and oid
         * otherwise. That call moves the shared cursor to its current position, so it stays where
         * it is.
         */
        private String generateUrl(Cursor cursor) {
            String url;
            // If there's no relation oid/entity oid then it's appointment(s). Just return schedule_items oid instead
            if (isAppointment(cursor)){
                Uri.Builder uriBuilder = Uri.parse("nx://detail").buildUpon();
                uriBuilder.appendQueryParameter("tableName", "schedule_items");
                uriBuilder.appendQueryParameter("oid", cursor.getString(cursor.getColumnIndex(model.getOidColumn())));
                url = uriBuilder.toString();
            } else {
                String baseTableName = "activities";

                url = "nx://detail" + String.format("?tableName=%s&oid=%s",
                        baseTableName, getOidFromCurrentColumn(cursor.getPosition()));
            }

            return url;
        }

        /**
         * True only for my-schedule rows whose entity oid is null or empty, which are appointments
         * not linked to an activity.
         */
        private boolean isAppointment(Cursor cursor) {
            boolean result = false;
            if (model.getTableName().equals(VMyScheduleSchema.TABLE_NAME)) {
                String entityOid = cursor.getString(cursor.getColumnIndex(model.getEntityOidColumn()));
                result = TextUtils.isEmpty(entityOid);
            }
            return result;
        }

        /**
         * An editable appointment with no sent invitees (a count of 0 or below) counts as private.
         * isAppointmentHost covers the same editable case with a count above 0.
         */
        private boolean isPrivateAppointment(Cursor cursor) {
            boolean result = false;

            if (isAppointment(cursor)) {
                boolean isEditable
                        = DatabaseQueryHelper.convertStringToBoolean(cursor
                        .getString(cursor.getColumnIndex("is_editable")));
                int numOfInvitees
                        = cursor.getInt(cursor.getColumnIndex("sent_invitees_count"));

                result = isEditable && numOfInvitees <= 0;
            }

            return result;
        }

        /**
         * An editable appointment with at least one sent invitee means the user is hosting it.
         */
        private boolean isAppointmentHost(Cursor cursor) {
            boolean result = false;

            if (isAppointment(cursor)) {
                boolean isEditable
                        = DatabaseQueryHelper.convertStringToBoolean(cursor
                        .getString(cursor.getColumnIndex("is_editable")));
                int numOfInvitees
                        = cursor.getInt(cursor.getColumnIndex("sent_invitees_count"));

                result = isEditable && numOfInvitees > 0;
            }

            return result;
        }

        /**
         * An appointment only created by the planner
         *
         * @param cursor
         * @return boolean
         */
        private boolean isPlannerCreatedAppointment(Cursor cursor) {
            boolean result = false;

            if (isAppointment(cursor)) {
                boolean isEditable
                        = DatabaseQueryHelper.convertStringToBoolean(cursor
                        .getString(cursor.getColumnIndex("is_editable")));
                boolean hasValidOrganizer = !TextUtils.isEmpty(cursor.getString(cursor
                        .getColumnIndex("organizer")));
                result = !isEditable && !hasValidOrganizer;

            }
            return result;
        }

        /**
         * Binds the item to the view. External users can ONLY specify the schedule item at this
         * point.
         *
         * @param cursor, the cursor from which to get the data
         */
        private void setItem(Cursor cursor) {
            // Only the sqlcipher cursor-bounds exception is caught and logged; after it, the views
            // not yet set keep their values from the previous bind. Other exceptions propagate.
            try {
                if (cursor != null) {
                    position = cursor.getPosition();
                    name.setText(cursor.getString(cursor.getColumnIndex(model.getNameColumn())));
                    location.setText(cursor.getString(cursor.getColumnIndex(model.getLocationColumn())));

                    // Some data models don't have a track column
                    if (!TextUtils.isEmpty(model.getTrackColumn())) {
                        String trackName = cursor.getString(cursor.getColumnIndex(model
                                .getTrackColumn()));
                        track.setText(trackName);
                    }

                    // Events without tracks don't have a track color
                    if (!TextUtils.isEmpty(model.getTrackColorColumn())) {
                        // getColumnIndex returns -1 for an unknown column, so the index is checked
                        // and a warning logged instead of reading a bad index.
                        int i = cursor.getColumnIndex(model.getTrackColorColumn());
                        if (i >= 0) {
                            String color = cursor.getString(i);
                            circle.setColor(RGBColor.colorFromString(color));
                        } else {
                            CCLogger.warn(TAG, "setItem: ","could not get index for track color field.");
                        }
                    }

                    // A start that fails to parse leaves the time text empty rather than failing
                    // the bind.
                    Calendar startAsDate = parseDate(cursor.getString(cursor.getColumnIndex(model.getStartColumn())));
                    if (startAsDate != null) {
                        startTime.setText(format.format(startAsDate.getTime()));
                    } else {
                        startTime.setText("");
                    }
                    Calendar endAsDate = parseDate(cursor.getString(cursor.getColumnIndex(model.getEndColumn())));
                    if (endAsDate != null) {
                        endTime.setText(format.format(endAsDate.getTime()));
                    } else {
                        endTime.setText("");
                    }

                    // The date views are shown only when both times parsed and fall on different
                    // days. For example, a start of 23:00 and an end of 01:00 the next day shows
                    // both dates in multidayFormat next to the times. The two date views always
                    // change visibility together, so checking only startDate is enough.
                    if ((!DateUtility.isSameDay(startAsDate, endAsDate))
                            && (startAsDate != null && endAsDate != null)) {
                        startDate.setText(android.text.format.DateFormat.format(multidayFormat, startAsDate));
                        endDate.setText(android.text.format.DateFormat.format(multidayFormat, endAsDate));
                        if (startDate.getVisibility() != View.VISIBLE) {
                            startDate.setVisibility(View.VISIBLE);
                            endDate.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (startDate.getVisibility() != View.GONE) {
                            startDate.setVisibility(View.GONE);
                            endDate.setVisibility(View.GONE);
                        }
                    }

                    // nxUrl and scheduleOid are stored for onClick, which runs after the cursor
                    // has moved to other rows.
                    nxUrl = generateUrl(cursor);
                    scheduleOid = cursor.getString(cursor.getColumnIndex(model.getOidColumn()));
                    // Flexibly enable editibility
                    editScheduleEnabled = isEditScheduleEnabled(cursor);

                    // No icon is loaded when the model has no asset column or the value is null;
                    // the icon view is then hidden so a recycled row does not show an earlier
                    // image.
                    String bucketInfo = null;
                    if (!TextUtils.isEmpty(model.getAssetUrlColumn())) {
                        bucketInfo = cursor.getString(cursor.getColumnIndex(model.getAssetUrlColumn()));
                    }

                    if (bucketInfo != null) {
                        if (icon.getVisibility() != View.VISIBLE) {
                            icon.setVisibility(View.VISIBLE);
                        }
                        // Glide loads the location that BucketUtil.parseBucketFlag derives from
                        // the stored value into the icon, scaled with fitCenter and shown with a
                        // cross-fade.
                        Glide.with(icon.getContext())
                                .load(BucketUtil.parseBucketFlag(bucketInfo))
                                .fitCenter()
                                .crossFade()
                                .into(icon);
                    } else {
                        if (icon.getVisibility() != View.GONE) {
                            icon.setVisibility(View.GONE);
                        }
                    }

                    // Runs last, because it depends on the cursor still being at this row's
                    // position.
                    initAccessoryImage(cursor);
                }
            } catch (CursorIndexOutOfBoundsException ex){
                CCLogger.error(TAG, "setItem: ", ex.getMessage());
            }
        }

        /**
         * True only for my-schedule rows that are editable user appointments; that flag sends the
         * row click to the add-event screen instead of the detail URL.
         */
        private boolean isEditScheduleEnabled(Cursor cursor) {
            boolean result = false;
            // Only dealing with schedule items
            if (model.getTableName().equals(VMyScheduleSchema.TABLE_NAME)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(cursor
                        .getString(cursor.getColumnIndex("is_editable")));
                result = isEditable && isAppointment(cursor);
            }
            return result;
        }

        /**
         * Initializes the schedule add icon based on whether the item is added. This can be
         * overriden for different
         * types of views (such as myschedule), which will need alternate image/states.
         * <br/>
         *
         * @param cursor cursor to get information from
         */
        protected void initAccessoryImage(Cursor cursor) {
            // Starts each bind non-clickable; only the add-toggle branch sets an OnClickListener,
            // and setting one makes the view clickable again. So appointment rows show a status
            // icon that does not respond to taps.
            scheduleToggle.setClickable(false);
            scheduleToggle.setVisibility(View.VISIBLE);
            // First branch: add mode is enabled and the row is an activity, so the toggle shows
            // whether the item is on the schedule.
            if (schedAddEnabled && cursor != null && !isAppointment(cursor)) {
                // Has schedule item oid value
                boolean hasScheduleItem
                        = cursor.getString(cursor.getColumnIndex(model.getField("schedule_item_oid"))) != null;
                boolean isScheduled = hasScheduleItem;
                // If the cursor's position exist in our tracker,
                // revert the state of isScheduled meaning the user toggled from the original state
                if (changesTracker != null && changesTracker.has(cursor.getPosition())) {
                    isScheduled = !isScheduled;
                }
                scheduleToggle.setSelected(isScheduled);
                scheduleToggle.setVisibility(View.VISIBLE);
                // The tag carries position, initial state and oids to scheduleToggleListener,
                // which runs after the cursor has moved on and cannot read the row itself.
                Bundle bundle = new Bundle();
                bundle.putInt("pos", cursor.getPosition());
                bundle.putBoolean("init_as_enabled", hasScheduleItem);
                if (!TextUtils.isEmpty(model.getOidColumn()))
                    bundle.putString("oid", cursor.getString(cursor.getColumnIndex(model.getOidColumn())));
                if (!TextUtils.isEmpty(model.getEntityOidColumn()))
                    bundle.putString("entity_oid", cursor.getString(cursor.getColumnIndex(model.getEntityOidColumn())));
                scheduleToggle.setTag(bundle);
                scheduleToggle.setOnClickListener(scheduleToggleListener);
                scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.selector_list_schedule_add);
            } else if (cursor != null && isAppointment(cursor)) {
                // Display appropriate icon based on RSVP status
                if (isPlannerCreatedAppointment(cursor)) {
                    // Planner created appointment or the one with no organizer (still a planner
                    // thing)
                    scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_accepted);
                } else {
                    if (isAppointmentHost(cursor)) {
                        // Reg attendee hosting
                        scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_appointment);
                    } else {
                        if (isPrivateAppointment(cursor)) {
                            // Private cannot be checked/unchecked so don't display an icon
                            scheduleToggle.setVisibility(View.GONE);
                        } else {
                            String invitationStateInString
                                    = cursor.getString(cursor
                                    .getColumnIndex("my_invitation_state"));
                            ScheduleItemInvitee.State invitationState =
                                    ScheduleItemInvitee.State.from(invitationStateInString);
                            int imageRes;
                            // ACCEPTED and any other state value share the accepted icon.
                            switch (invitationState) {
                                case PENDING:
                                    imageRes = com.pelnenix.bearing.R.drawable.icon_tentative;
                                    break;
                                case DECLINED:
                                    imageRes = com.pelnenix.bearing.R.drawable.icon_declined;
                                    break;
                                case ACCEPTED:
                                default:
                                    imageRes = com.pelnenix.bearing.R.drawable.icon_accepted;
                                    break;
                            }
                            scheduleToggle.setImageResource(imageRes);
                        }
                    }
                }
            } else {
                // Rows that are neither add-mode activities nor appointments show no accessory
                // button.
                scheduleToggle.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // Uses getAdapterPosition at click time rather than the stored position field.
            if (DEBUG) {
                CCLogger.verbose(TAG, "onClick: ","position " + Integer.toString(getAdapterPosition()));
            }
            // An editable appointment opens the add-event screen for its schedule item when that
            // listener is set; otherwise the click opens the detail URL stored by the last
            // setItem, provided a URL listener exists.
            if (editScheduleEnabled && scheduleAddEventListener != null) {
                scheduleAddEventListener.showAddEventScreen(scheduleOid);
            } else {
                if (getNxUrlListener() != null)
                    getNxUrlListener().onOpenUrl(nxUrl);
            }
        }

        protected void setListener(NxUrlListener listener) {
            this.nxUrlListener = listener;
        }

        protected NxUrlListener getNxUrlListener() {
            return this.nxUrlListener;
        }

        public void setChangesTracker(ChangesTracker changesTracker) {
            this.changesTracker = changesTracker;
        }

        public void setScheduleToggleListener(View.OnClickListener listener) {
            this.scheduleToggleListener = listener;
        }

        /**
         * Stored only; it takes effect when setItem calls initAccessoryImage, which is why
         * onBindViewHolder sets it before setItem.
         */
        public void enableScheduleAdd(boolean scheduleAddEnabled) {
            this.schedAddEnabled = scheduleAddEnabled;
        }
    }

    /**
     * Read at click time by each holder, so changing it needs no rebind.
     */
    public void setShowAddEventScreenListener(ScheduleFragment.ScheduleAddEventListener addEventScreenListener) {
        this.scheduleAddEventListener = addEventScreenListener;
    }

    /**
     * Shared by all toggle buttons. It reads the Bundle tag set in initAccessoryImage and asks the
     * tracker to toggle that position with the row's oid and initial state. The button's selected
     * state flips only when toggle returns true, and the adapter is not notified; the next bind
     * rebuilds the state from the tracker.
     */
    private final View.OnClickListener scheduleToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle args = (Bundle) v.getTag();
            int pos = args.getInt("pos");
            String oid;
            // In the my-schedule view the activity oid is used, because the tracker works with
            // activity oids; a null entity oid marks a user-created item, which has no activity to
            // toggle.
            if (model.getTableName().equals(VMyScheduleSchema.TABLE_NAME)) {
               oid = args.getString("entity_oid"); //w_activities.oid -> my_schedule_items.activity_oid
                if (oid == null) {
                    return; // Just return if there's no activity id (User created)
                }
            } else
                oid = args.getString("oid");
            // With no tracker, for example before any setCursor call with a new cursor, the click
            // is ignored.
            if (tracker != null && oid != null) {
                if (tracker.toggle(pos, oid, args.getBoolean("init_as_enabled")) ) {
                    v.setSelected(!v.isSelected());
                }
            }
        }
    };

    /**
     * The cursor is stored directly, without going through setCursor, so no tracker is created
     * here. tz is applied only to the timestamp parser; the output formats keep their own zones.
     */
    public ScheduleRecyclerAdapter(Cursor cursor, TimeZone tz,
                                   DateFormat startEndTimePattern, Model model) {
        this.cursor = cursor;
        this.model = model;
        this.startEndTimePattern = startEndTimePattern;
        multiDayPattern = getMultiDayPattern();
        // Stored timestamps must match this millisecond-precision pattern exactly, or parseDate
        // returns null and the time text stays empty.
        eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                Locale.getDefault());
        eventDateParser.setTimeZone(tz);
    }

    /**
     * Moves the shared cursor to pos unless pos is negative, in which case it reads the current
     * row. It returns activity_oid for the my-schedule view and oid for any other table. Because
     * this method is public and moves the shared cursor, calling it outside a bind changes the row
     * the next read sees.
     */
    public String getOidFromCurrentColumn(int pos) {
        String oidToReturn;
        if (pos >= 0) {
            cursor.moveToPosition(pos);
        }

        if (model.getTableName().equals(VMyScheduleSchema.TABLE_NAME)) {
            String columnToCheck = model.getEntityOidColumn();
            int indexOfOidColumn = cursor.getColumnIndex(columnToCheck);
            oidToReturn = cursor.getString(indexOfOidColumn);
        } else {
            String columnToCheck = model.getOidColumn();
            int indexOfOidColumn = cursor.getColumnIndex(columnToCheck);
            oidToReturn = cursor.getString(indexOfOidColumn);
        }
        return oidToReturn;
    }
}
