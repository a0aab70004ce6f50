package com.pelnenix.bearing.client.eventguide.detail;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.util.ContentFiller;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.date.DateUtility;

import java.util.LinkedHashMap;

/**
 * Generic detail page (nx://detail?tableName=&oid=) for any synced row: title, time and place,
 * details, description, and the bookmark, schedule and message buttons.
 */
public class DetailFragment extends Fragment implements Navigator.NxUrlDefined {
    static final String TAG = DetailFragment.class.getSimpleName();
    static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    DetailBuilder builder;
    private View addButton;
    private View removeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        builder = new DetailBuilder(args.getString("tableName"), args.getString("oid"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        builder.build(view);
        SyncObject item = builder.getModelObject();
        if (item != null && getActivity() != null && builder.getTitle() != null) {
            getActivity().setTitle(builder.getTitle());
        }

        addButton = view.findViewById(R.id.detail_add_schedule);
        removeButton = view.findViewById(R.id.detail_remove_schedule);
        addButton.setOnClickListener(new DetailFragment$3(this));
        removeButton.setOnClickListener(new DetailFragment$4(this));
        setupScheduleButtonVisibility();

        View bookmark = view.findViewById(R.id.detail_bookmark);
        bookmark.setVisibility(item != null && !(item instanceof ScheduleItem) ? View.VISIBLE : View.GONE);
        bookmark.setSelected(item != null && new BookmarkHelper().isBookmarked(builder.tableName, builder.oid));
        bookmark.setOnClickListener(new DetailFragment$18(this));

        View message = view.findViewById(R.id.detail_send_message);
        message.setVisibility(item != null && "attendees".equals(builder.tableName) ? View.VISIBLE : View.GONE);
        message.setOnClickListener(new DetailFragment$16(this));
    }

    @Override
    public Uri getNxUrl() {
        Uri.Builder uri = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), builder.tableName);
        return builder.oid != null ? uri.appendPath(builder.oid).build() : uri.build();
    }

    /**
     * True when the action needs a login first and the access handler sent the user there.
     */
    boolean actionRedirected(SyncableAction action, View view) {
        FragmentActivity activity = getActivity();
        AccessHandler accessHandler = activity == null ? null
                : (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
        return accessHandler != null && accessHandler.handleAccess(action, null, getArguments(), null);
    }

    /**
     * Shows the add or the remove button after the row's schedule state; neither for rows that
     * cannot be scheduled.
     */
    void setupScheduleButtonVisibility() {
        if (addButton == null) {
            return;
        }
        Event event = ActiveEventHelper.getActiveEvent(this);
        boolean schedulable = builder.getModelObject() instanceof Session
                && event != null && event.isSessionSchedulingEnabled();
        boolean scheduled = schedulable && ScheduleItem.isScheduleItem(builder.oid);
        addButton.setVisibility(schedulable && !scheduled ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(scheduled ? View.VISIBLE : View.GONE);
    }

    void addToSchedule(View view) {
        if (builder.getModelObject() instanceof Session
                && MyScheduleHandler.addToSchedule((Session) builder.getModelObject()) && getActivity() != null) {
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.cc_added_to_schedule, Toast.LENGTH_SHORT).show();
        }
    }

    void removeFromSchedule(View view) {
        MyScheduleHandler.removeFromSchedule(builder.tableName, builder.oid);
    }

    /**
     * Flips the bookmark of this row alone.
     */
    void toggleBookmark(View view) {
        BookmarkHelper helper = new BookmarkHelper();
        if (view.isSelected()) {
            helper.unBookmarkSingle(builder.tableName, builder.oid);
        } else {
            helper.bookmarkSingle(builder.tableName, builder.oid);
        }
        view.setSelected(!view.isSelected());
    }

    /**
     * Loads the row named by table and oid and fills the detail views from it.
     */
    static class DetailBuilder {
        final String tableName;
        final String oid;
        private SyncObject modelObject;
        private boolean loaded;
        private String title;

        DetailBuilder(String tableName, String oid) {
            this.tableName = tableName;
            this.oid = oid;
        }

        SyncObject getModelObject() {
            if (!loaded) {
                loaded = true;
                Class<? extends SyncObject> type = modelClass(tableName);
                if (type != null && oid != null) {
                    modelObject = SyncObject.findFirstByOid(type, oid);
                }
            }
            return modelObject;
        }

        String getTitle() {
            return title;
        }

        static Class<? extends SyncObject> modelClass(String tableName) {
            if ("activities".equals(tableName)) {
                return Session.class;
            } else if ("people".equals(tableName)) {
                return Person.class;
            } else if ("schedule_items".equals(tableName)) {
                return ScheduleItem.class;
            }
            String className = tableName == null ? null : ClassUtility.modelClassNameForTableName(tableName);
            return className == null ? null : ClassUtility.classWithRelativeString(className);
        }

        void build(View view) {
            SyncObject item = getModelObject();
            String subtitle = null;
            String description = null;
            LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
            if (item instanceof Session) {
                Session session = (Session) item;
                title = session.getName();
                subtitle = DateUtility.formatDisplayableStartAndEndDate(session.getStartDatetime(), session.getEndDatetime(), Event.getSelectedEventTimeZone(), true);
                description = session.getSessionDescription();
                putIfPresent(info, view.getContext().getString(com.pelnenix.bearing.R.string.detail_location), session.getLocationName());
                putIfPresent(info, view.getContext().getString(com.pelnenix.bearing.R.string.detail_track), session.getTrackName());
            } else if (item instanceof ScheduleItem) {
                ScheduleItem scheduleItem = (ScheduleItem) item;
                title = scheduleItem.getName();
                subtitle = DateUtility.formatDisplayableStartAndEndDate(scheduleItem.getStartDatetime(), scheduleItem.getEndDatetime(), Event.getSelectedEventTimeZone(), true);
                description = scheduleItem.getNotes();
                putIfPresent(info, view.getContext().getString(com.pelnenix.bearing.R.string.detail_location), scheduleItem.getLocationName());
            } else if (item instanceof Person) {
                Person person = (Person) item;
                title = person.displayName();
                subtitle = person.getTitleAndCompany();
                description = person.getBiography();
            } else if (item instanceof Attendee) {
                Attendee attendee = (Attendee) item;
                title = attendee.fullNameWithSuffix();
                subtitle = TextUtils.join(", ", nonEmpty(attendee.getJobTitle(), attendee.getOrganizationName()));
                description = attendee.getAsString("biography");
            } else if (item != null) {
                title = item.getAsString("name");
                description = item.getAsString("description");
            }
            ((TextView) view.findViewById(R.id.detail_title)).setText(title);
            setTextOrHide((TextView) view.findViewById(R.id.detail_subtitle), subtitle);
            TextView descriptionView = (TextView) view.findViewById(R.id.detail_description);
            setTextOrHide(descriptionView, description);
            if (description != null) {
                NXLinkify.setDescription(description, descriptionView, view.getContext());
                descriptionView.setMovementMethod(new SafeLinkMovementMethod());
            }
            new ContentFiller(view.getContext()).populateKeyValueSection(info, (ViewGroup) view.findViewById(R.id.detail_info), -1, false);
        }

        private static void putIfPresent(LinkedHashMap<String, String> map, String key, String value) {
            if (!TextUtils.isEmpty(value)) {
                map.put(key, value);
            }
        }

        private static java.util.List<String> nonEmpty(String... values) {
            java.util.List<String> list = new java.util.ArrayList<String>();
            for (String value : values) {
                if (!TextUtils.isEmpty(value)) {
                    list.add(value);
                }
            }
            return list;
        }

        private static void setTextOrHide(TextView view, String text) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
