/*
 * Shows one synced record, chosen by the tableName and oid fragment arguments, and wires its
 * bookmark, schedule and send-message buttons. DetailBuilder maps the table to a model class,
 * loads the record once and fills the title, subtitle, description and key-value info views; the
 * fragment then reads that loaded object to decide which buttons show. Each button either asks
 * SubsessionHelper for a dialog whose two Runnables act on the whole group or on this item alone,
 * or acts at once and starts an AsyncTask beside the change. After each schedule change,
 * setupScheduleButtonVisibility runs again so add and remove follow the stored state.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.net.Uri;
import android.os.AsyncTask;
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
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.util.ContentFiller;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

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
        // Without arguments, an empty Bundle gives a null tableName and oid, so the builder loads
        // nothing. The page then shows no title and hides every button that needs an item.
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
        // build must run before getTitle is read below, because the title is only set inside
        // build. The loaded record is cached, so the getModelObject call that follows does not
        // query again.
        builder.build(view);
        SyncObject item = builder.getModelObject();
        if (item != null && getActivity() != null && builder.getTitle() != null) {
            getActivity().setTitle(builder.getTitle());
        }

        addButton = view.findViewById(R.id.detail_add_schedule);
        removeButton = view.findViewById(R.id.detail_remove_schedule);
        addButton.setOnClickListener(new AddToScheduleClickListener(this));
        removeButton.setOnClickListener(new RemoveFromScheduleClickListener(this));
        // addButton was assigned just above, so from here on the null guard in
        // setupScheduleButtonVisibility no longer returns early.
        setupScheduleButtonVisibility();

        View bookmark = view.findViewById(R.id.detail_bookmark);
        // Bookmarking is offered for any loaded record except a ScheduleItem. With no record, the
        // button is hidden.
        bookmark.setVisibility(item != null && !(item instanceof ScheduleItem) ? View.VISIBLE : View.GONE);
        // The selected state mirrors the stored bookmark. The click handlers read it to decide
        // between adding and removing, so it must be right before the first click.
        bookmark.setSelected(item != null && new BookmarkHelper().isBookmarked(builder.tableName, builder.oid));
        bookmark.setOnClickListener(new BookmarkClickListener(this));

        View message = view.findViewById(R.id.detail_send_message);
        // Only rows from the "attendees" table get the message button, because OpenSendMessageTask
        // later looks the same oid up as an Attendee.
        message.setVisibility(item != null && "attendees".equals(builder.tableName) ? View.VISIBLE : View.GONE);
        message.setOnClickListener(new SendMessageClickListener(this));
    }

    @Override
    public Uri getNxUrl() {
        Uri.Builder uri = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), builder.tableName);
        // The URL is the active event's entity URI for the table, with the oid appended as one
        // more path segment when present. A null oid leaves the plain table URI.
        return builder.oid != null ? uri.appendPath(builder.oid).build() : uri.build();
    }

    /**
     * True when the action needs a login first and the access handler sent the user there.
     */
    boolean actionRedirected(SyncableAction action, View view) {
        FragmentActivity activity = getActivity();
        // The handler is found by the "access_handler" tag in the activity's fragment manager.
        // Without an activity or that fragment, the action counts as not redirected and the caller
        // goes ahead.
        AccessHandler accessHandler = activity == null ? null
                : (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
        // The action and this fragment's arguments go to handleAccess. A true result tells the
        // caller to stop, because the handler has taken over.
        return accessHandler != null && accessHandler.handleAccess(action, null, getArguments(), null);
    }

    /**
     * Shows the add or the remove button after the row's schedule state; neither for rows that
     * cannot be scheduled.
     */
    void setupScheduleButtonVisibility() {
        // The buttons are only bound in onViewCreated, so a call made before that does nothing.
        if (addButton == null) {
            return;
        }
        Event event = ActiveEventHelper.getActiveEvent(this);
        // Only a Session is schedulable, and only while the active event has session scheduling
        // enabled. A missing event makes nothing schedulable.
        boolean schedulable = builder.getModelObject() instanceof Session
                && event != null && event.isSessionSchedulingEnabled();
        // Because scheduled requires schedulable, a non-session row never shows remove. Example: a
        // Session whose oid is not yet a schedule item shows add only; once it is scheduled, the
        // next call shows remove only.
        boolean scheduled = schedulable && ScheduleItem.isScheduleItem(builder.oid);
        addButton.setVisibility(schedulable && !scheduled ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(scheduled ? View.VISIBLE : View.GONE);
    }

    void addToSchedule(View view) {
        // The toast needs three things: the record is a Session, MyScheduleHandler reports the add
        // succeeded, and the fragment is still attached.
        if (builder.getModelObject() instanceof Session
                && MyScheduleHandler.addToSchedule((Session) builder.getModelObject()) && getActivity() != null) {
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.cc_added_to_schedule, Toast.LENGTH_SHORT).show();
        }
    }

    void removeFromSchedule(View view) {
        // Removal goes by table name and oid alone, so it does not depend on the record having
        // loaded.
        MyScheduleHandler.removeFromSchedule(builder.tableName, builder.oid);
    }

    /**
     * Flips the bookmark of this row alone.
     */
    void toggleBookmark(View view) {
        BookmarkHelper helper = new BookmarkHelper();
        // Selected means the row is bookmarked now, so a selected view removes the bookmark and an
        // unselected one adds it.
        if (view.isSelected()) {
            helper.unBookmarkSingle(builder.tableName, builder.oid);
        } else {
            helper.bookmarkSingle(builder.tableName, builder.oid);
        }
        // The view is flipped after the store call, so it shows the state just written.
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
            // loaded is set before the lookup, so a null result is cached too and the query is not
            // retried on later calls.
            if (!loaded) {
                loaded = true;
                Class<? extends SyncObject> type = modelClass(tableName);
                // With no class for the table or no oid, modelObject stays null, and build fills
                // the views with nulls.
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
            // Three tables map straight to their classes. Any other name goes through
            // ClassUtility's table-to-class naming, and a null table name skips that lookup and
            // returns null.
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
            // The first matching instanceof branch sets the fields, so a record is shown the way
            // its earliest matching type is. Fields a branch does not set stay null and their
            // views are hidden.
            if (item instanceof Session) {
                Session session = (Session) item;
                title = session.getName();
                // Start and end are formatted in the selected event's time zone, not the device's.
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
                // Job title and organization are joined with ", " after dropping empty ones.
                // "Engineer" and "Acme" give "Engineer, Acme"; "Engineer" alone gives "Engineer";
                // both empty give "", which hides the subtitle.
                subtitle = TextUtils.join(", ", nonEmpty(attendee.getJobTitle(), attendee.getOrganizationName()));
                description = attendee.getAsString("biography");
            } else if (item != null) {
                // Records of any other loaded type fall back to generic "name" and "description"
                // columns.
                title = item.getAsString("name");
                description = item.getAsString("description");
            }
            ((TextView) view.findViewById(R.id.detail_title)).setText(title);
            // setTextOrHide sets the text and hides the view when it is null or empty, so absent
            // fields take no space.
            setTextOrHide((TextView) view.findViewById(R.id.detail_subtitle), subtitle);
            TextView descriptionView = (TextView) view.findViewById(R.id.detail_description);
            setTextOrHide(descriptionView, description);
            if (description != null) {
                // The description is set a second time through NXLinkify, which turns its links
                // clickable. This runs for an empty but non-null description too, even though that
                // view is already hidden.
                NXLinkify.setDescription(description, descriptionView, view.getContext());
                descriptionView.setMovementMethod(new SafeLinkMovementMethod());
            }
            // info is a LinkedHashMap, so rows appear in insertion order (location before track).
            // It holds only non-empty values, and may be empty for people and attendees.
            new ContentFiller(view.getContext()).populateKeyValueSection(info, (ViewGroup) view.findViewById(R.id.detail_info), -1, false);
        }

        private static void putIfPresent(LinkedHashMap<String, String> map, String key, String value) {
            // TextUtils.isEmpty treats null and "" alike, so neither becomes an info row.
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
            // The visibility is decided by the same text just set, so hidden and shown views
            // always match their content.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Handles the add-to-schedule click.
     */
    static class AddToScheduleClickListener implements View.OnClickListener {
        final DetailFragment fragment;

        AddToScheduleClickListener(DetailFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // A subsession gets a dialog with two choices: the whole group or only this item. Any
            // other record is scheduled at once.
            if(SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
                SyncObject item = this.fragment.builder.getModelObject();
                // Type 1 selects the add-to-schedule dialog title.
                SubsessionHelper.showSubsessionDialog(1, this.fragment.getActivity(), new ScheduleGroupChoice(this, item), new ScheduleSingleChoice(this, v));
            } else {
                // This task's background step returns at once. Its onPostExecute, run later on the
                // UI thread, registers the ADD_SESSION player action.
                AddSessionActionTask task = new AddSessionActionTask(this);
                Void[] vs = new Void[0];
                // Run through the New Relic instrumentation wrapper
                if(!(task instanceof AsyncTask)) {
                    task.execute(vs);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) task, vs);
                }

                // The schedule and buttons update right after the task starts, without waiting for it
                // to finish.
                this.fragment.addToSchedule(v);
                // Refreshed after the add so that the add button hides and remove shows when the
                // add was stored.
                this.fragment.setupScheduleButtonVisibility();
            }

        }
    }

    /**
     * Handles the full-session choice for adding to the schedule, then refreshes the schedule buttons.
     */
    static class ScheduleGroupChoice implements Runnable {
        final AddToScheduleClickListener outer;
        final SyncObject item;

        ScheduleGroupChoice(AddToScheduleClickListener outer, SyncObject item) {
            this.outer = outer;
            this.item = item;
        }

        public void run() {
            if(DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
            }

            // Items that are not a Session skip scheduling but still refresh the buttons.
            if(this.item instanceof Session) {
                // Group scheduling is handed to SubsessionHelper with the record taken at click
                // time.
                SubsessionHelper.scheduleGroup(this.item);
            }

            this.outer.fragment.setupScheduleButtonVisibility();
        }
    }

    /**
     * Handles the subsession-only choice: it adds just this item to the schedule and refreshes the
     * schedule buttons.
     */
    static class ScheduleSingleChoice implements Runnable {
        final AddToScheduleClickListener outer;
        final View view;

        ScheduleSingleChoice(AddToScheduleClickListener outer, View view) {
            this.outer = outer;
            this.view = view;
        }

        public void run() {
            if(DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
            }

            // Only this item is added, through the same path as a plain click, so the toast rules
            // of addToSchedule apply.
            this.outer.fragment.addToSchedule(this.view);
            this.outer.fragment.setupScheduleButtonVisibility();
        }
    }

    /**
     * Runs beside a plain add-to-schedule click and credits the ADD_SESSION game action once it is
     * done.
     */
    static class AddSessionActionTask extends AsyncTask<Void, Void, Void> {
        final AddToScheduleClickListener outer;

        AddSessionActionTask(AddToScheduleClickListener outer) {
            this.outer = outer;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // There is no background work. The task exists to get the onPostExecute call on the UI
            // thread after the click.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a GuideActivity can register player actions. A detached fragment or another
            // host activity skips the credit.
            if (this.outer.fragment.getActivity() instanceof GuideActivity) {
                ((GuideActivity) this.outer.fragment.getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
            }
        }
    }

    /**
     * Handles the remove-from-schedule click.
     */
    static class RemoveFromScheduleClickListener implements View.OnClickListener {
        final DetailFragment fragment;

        RemoveFromScheduleClickListener(DetailFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // This mirrors the add flow. Type 3 selects the remove title, and the two Runnables
            // pick group or single removal.
            if(SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
                SyncObject item = this.fragment.builder.getModelObject();
                // Type 3 selects the remove-from-schedule dialog title.
                SubsessionHelper.showSubsessionDialog(3, this.fragment.getActivity(), new UnScheduleGroupChoice(this, item), new UnScheduleSingleChoice(this, v));
            } else {
                // Reminder removal runs in the background, while the schedule entry is removed on
                // the UI thread right away below.
                RemoveReminderTask task = new RemoveReminderTask(this);
                Void[] vs = new Void[0];
                // Run through the New Relic instrumentation wrapper
                if(!(task instanceof AsyncTask)) {
                    task.execute(vs);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) task, vs);
                }

                // The schedule and buttons update right after the task starts, without waiting for it
                // to finish.
                this.fragment.removeFromSchedule(v);
                // Refreshed after the removal so the remove button hides and add shows again for a
                // schedulable session.
                this.fragment.setupScheduleButtonVisibility();
            }

        }
    }

    /**
     * Handles the full-session choice for removing from the schedule, then refreshes the schedule
     * buttons.
     */
    static class UnScheduleGroupChoice implements Runnable {
        final RemoveFromScheduleClickListener outer;
        final SyncObject item;

        UnScheduleGroupChoice(RemoveFromScheduleClickListener outer, SyncObject item) {
            this.outer = outer;
            this.item = item;
        }

        public void run() {
            if(DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
            }

            // Items that are not a Session skip removal but still refresh the buttons.
            if(this.item instanceof Session) {
                // The group's schedule entries are removed by SubsessionHelper using the record
                // captured when the dialog opened.
                SubsessionHelper.unScheduleGroup(this.item);
            }

            this.outer.fragment.setupScheduleButtonVisibility();
        }
    }

    /**
     * Handles the subsession-only choice: it removes just this item from the schedule and refreshes
     * the schedule buttons.
     */
    static class UnScheduleSingleChoice implements Runnable {
        final RemoveFromScheduleClickListener outer;
        final View view;

        UnScheduleSingleChoice(RemoveFromScheduleClickListener outer, View view) {
            this.outer = outer;
            this.view = view;
        }

        public void run() {
            if(DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
            }

            // Removes only this item by table and oid. Its reminder is not touched here, unlike
            // the plain click path.
            this.outer.fragment.removeFromSchedule(this.view);
            this.outer.fragment.setupScheduleButtonVisibility();
        }
    }

    /**
     * Runs beside a plain remove-from-schedule click: a session taken off the schedule keeps no
     * reminder.
     */
    static class RemoveReminderTask extends AsyncTask<Void, Void, Void> {
        final RemoveFromScheduleClickListener outer;
        private final SyncObject item;

        RemoveReminderTask(RemoveFromScheduleClickListener outer) {
            this.outer = outer;
            // The record is read in the constructor, on the UI thread, so doInBackground uses the
            // object cached at click time.
            this.item = outer.fragment.builder.getModelObject();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (item instanceof IRemindable) {
                // Only a record that implements IRemindable has a reminder to remove. The manager
                // is built on the application context, so this step does not use the fragment.
                new ReminderManager(ApplicationDelegate.getContext()).removeReminder((IRemindable) item);
            }
            return null;
        }
    }

    /**
     * Handles the send-message click for the detail item. It acts only if the action is not redirected
     * and the user is on the attendee list.
     */
    static class SendMessageClickListener implements View.OnClickListener {
        final DetailFragment fragment;

        SendMessageClickListener(DetailFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // When actionRedirected returns true, nothing more happens here.
            if(!this.fragment.actionRedirected(SyncableAction.SEND_MESSAGE, v)) {
                // A user who is not on the attendee list gets a toast instead of a messaging
                // screen.
                if(!NavigationAccessController.isUserOnAttendeeList()) {
                    Toast.makeText(this.fragment.getActivity(), R.string.messaging_not_on_attendee_list, Toast.LENGTH_SHORT).show();
                } else {
                    AsyncTask<Void, Void, MessagingChannel> showMessagesTask = new OpenSendMessageTask(this);
                    Void[] vs = new Void[0];
                    // Run through the New Relic instrumentation wrapper
                    if(!(showMessagesTask instanceof AsyncTask)) {
                        showMessagesTask.execute(vs);
                    } else {
                        AsyncTaskInstrumentation.execute((AsyncTask) showMessagesTask, vs);
                    }
                }
            }

        }
    }

    /**
     * Finds the messaging channel of the attendee shown on the detail page and opens the send-message
     * screen on it (nx://sendMessage?channel=&oid=).
     */
    static class OpenSendMessageTask extends AsyncTask<Void, Void, MessagingChannel> {
        final SendMessageClickListener outer;
        private final String oid;

        OpenSendMessageTask(SendMessageClickListener outer) {
            this.outer = outer;
            // The oid is copied on the UI thread so the background lookup does not reach back into
            // the fragment.
            this.oid = outer.fragment.builder.oid;
        }

        @Override
        protected MessagingChannel doInBackground(Void... params) {
            // The detail oid is looked up as an Attendee. A missing attendee, one without an
            // ident, or no selected event returns null, and nothing opens.
            Attendee attendee = SyncObject.findFirstByOid(Attendee.class, oid);
            Event event = Event.getSelectedEvent();
            if (attendee == null || attendee.getIdent() == null || event == null) {
                return null;
            }
            // The channel is keyed by the selected event's oid and the attendee's ident.
            return MessagingChannel.forUser(event.getOid(), attendee.getIdent());
        }

        @Override
        protected void onPostExecute(MessagingChannel channel) {
            FragmentActivity activity = this.outer.fragment.getActivity();
            // A null activity means the fragment was detached while the lookup ran, so navigation
            // is skipped.
            if (activity != null && channel != null) {
                Navigator.getInstance().openUrl(Uri.parse("nx://sendMessage").buildUpon()
                        .appendQueryParameter("channel", channel.getName())
                        .appendQueryParameter("oid", oid).build().toString(), activity);
            }
        }
    }

    /**
     * Handles the bookmark button click.
     */
    static class BookmarkClickListener implements View.OnClickListener {
        final DetailFragment fragment;

        BookmarkClickListener(DetailFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // This is the dialog type for getTitle: 0 gives the add-bookmark title, 2 the
            // remove-bookmark title.
            int dialog = 0;
            // When the user is sent to log in, the bookmark state is left untouched.
            if(!this.fragment.actionRedirected(SyncableAction.BOOKMARK, v)) {
                if(SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
                    // A selected button means the item is already bookmarked, so the dialog shows
                    // the remove title.
                    if(v.isSelected()) {
                        dialog = 2;
                    }
                    SubsessionHelper.showSubsessionDialog(dialog, this.fragment.getActivity(), new BookmarkGroupChoice(this, v), new BookmarkSingleChoice(this, v));
                } else {
                    // The selected state flips at once, before the task starts. Subsessions flip it
                    // inside the dialog callbacks instead.
                    v.setSelected(!v.isSelected());
                    // The task reads the selected state in its constructor, after the flip above,
                    // so it stores the state the button now shows.
                    StoreBookmarkTask task = new StoreBookmarkTask(this, v);
                    Void[] vs = new Void[0];
                    // Run through the New Relic instrumentation wrapper
                    if(!(task instanceof AsyncTask)) {
                        task.execute(vs);
                    } else {
                        AsyncTaskInstrumentation.execute((AsyncTask) task, vs);
                    }
                }
            }

        }
    }

    /**
     * Runs when the user picks the full-session choice for a bookmark, and applies it to the whole
     * group.
     */
    static class BookmarkGroupChoice implements Runnable {
        final BookmarkClickListener outer;
        final View view;

        BookmarkGroupChoice(BookmarkClickListener outer, View view) {
            this.outer = outer;
            this.view = view;
        }

        public void run() {
            if(DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "all bookmarks");
            }

            // A selected view means bookmarked, so the group is removed. Then the state is flipped to
            // match.
            if(this.view.isSelected()) {
                // The group bookmark call goes by the loaded record, not by table and oid.
                SubsessionHelper.unBookmarkGroup(this.outer.fragment.builder.getModelObject());
            } else {
                SubsessionHelper.bookmarkGroup(this.outer.fragment.builder.getModelObject());
            }

            // The flip runs after the group change so the button matches what was stored.
            this.view.setSelected(!this.view.isSelected());
        }
    }

    /**
     * Runs when the user picks the subsession-only choice, and toggles the bookmark of this item
     * alone.
     */
    static class BookmarkSingleChoice implements Runnable {
        final BookmarkClickListener outer;
        final View view;

        BookmarkSingleChoice(BookmarkClickListener outer, View view) {
            this.outer = outer;
            this.view = view;
        }

        public void run() {
            if(DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "single bookmark");
            }

            // toggleBookmark both stores the change and flips the view, so nothing else is needed
            // here.
            this.outer.fragment.toggleBookmark(this.view);
        }
    }

    /**
     * Stores the bookmark state the button was just flipped to.
     */
    static class StoreBookmarkTask extends AsyncTask<Void, Void, Boolean> {
        final BookmarkClickListener outer;
        private final boolean bookmark;
        private final String tableName;
        private final String oid;

        StoreBookmarkTask(BookmarkClickListener outer, View view) {
            this.outer = outer;
            // This captures the new state on the UI thread. A later click cannot change what this
            // task stores.
            this.bookmark = view.isSelected();
            this.tableName = outer.fragment.builder.tableName;
            this.oid = outer.fragment.builder.oid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BookmarkHelper helper = new BookmarkHelper();
            // Only this record's bookmark changes, never its group, and the direction comes from
            // the captured state.
            return bookmark ? helper.bookmarkSingle(tableName, oid) : helper.unBookmarkSingle(tableName, oid);
        }
    }
}
