/*
 * Turns a model of ListItem-wrapped EventNotifications into list rows. Each data row is a
 * TimeElapsedView subclass chosen from the notification's entity table name: reminders get
 * ScheduleReminderView and every other type gets EventMessageView. A recycled row is reused only
 * when its layout type matches the new item. A shared ListItemSelectionHandler marks selected rows
 * through the card container's selected state. While anything is selected, that handler also
 * limits enabled rows to reminders, and section headers, which get their own view type, are never
 * enabled.
 */
package com.pelnenix.bearing.client.eventguide.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledTextView;

import java.text.SimpleDateFormat;

public class EventNotificationsDataSourceAdapter extends ADataSourceAdapter {
    public static final String TAG = EventNotificationsDataSourceAdapter.class.getSimpleName();

    protected ILoadableHandler loadableHandler;

    /**
     * This selection handler is responsible for knowing which notifications are selected, so that the
     * selected items can be marked as such.
     */
    private ListItemSelectionHandler<EventNotification> _handler;


    /**
     * getView tolerates a null handler by treating nothing as selected.
     */
    public EventNotificationsDataSourceAdapter(ListItemSelectionHandler<EventNotification> handler) {
        _handler = handler;
    }

    public void setLoadableHandler(ILoadableHandler handler) {
        loadableHandler = handler;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Logging runs only when the debug constant is set, so release builds skip the string
        // formatting.
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "getView", String.format("position = %s, convertView = %s, parent = %s", position, v,
                parent));
        }
        @SuppressWarnings("unchecked")
        EventNotification data = ((ListItem<EventNotification>) getModel().getItem(position)).getData();

        // A null convertView means there is no recycled row, so a new one is built, already filled
        // with this notification's data.
        if (v == null) {
            v = setupViewDataByLayoutType(parent.getContext(), data);
        } else {
            // The cast holds for rows this method creates, since every one is a TimeElapsedView
            // subclass.
            TimeElapsedView tempView = (TimeElapsedView) v;
            // Enum.valueOf needs an exact, case-sensitive constant name; any other table name
            // throws IllegalArgumentException, and a null one throws NullPointerException.
            EventNotificationsHandler.NotificationType tableName = EventNotificationsHandler.NotificationType.valueOf(
                data.getEntityTableName());
            // If the recycled view was built for another type of layout, build a new one
            if (tableName != tempView.getLayoutType()) {
                tempView = setupViewDataByLayoutType(parent.getContext(), data);
                v = tempView;
            }
            tempView.setupView(data);
        }

        // The selected flag is set both ways because a recycled row keeps the state of whatever
        // item it showed last.
        if (v.findViewById(R.id.cc_list_item_card_container) != null) {
            if (_handler != null && !_handler.isEmpty() && _handler.containsItem(data)) {
                v.findViewById(R.id.cc_list_item_card_container).setSelected(true);
            } else {
                v.findViewById(R.id.cc_list_item_card_container).setSelected(false);
            }
        }

        return v;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem<EventNotification> modelItem = ((ListItem<EventNotification>) getModel().getItem(position));
        // Headers report exactly getViewTypeCount() and every other row reports one less;
        // isEnabled depends on headers being the only items with that value.
        return modelItem.getListItemType() == ListItem.ListItemType.SECTION_HEADER ? getViewTypeCount() : getViewTypeCount() - 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Notifications without a url are never enabled; when the list has a selection, only
        // reminders are enabled
        boolean isEnabled;
        int viewType = getItemViewType(position);
        // Any non-header row falls into this branch.
        if (getViewTypeCount() != viewType) {

            @SuppressWarnings("unchecked")
            EventNotification eventNotification = ((ListItem<EventNotification>) getModel().getItem(position)).getData();
            EventNotificationsHandler.NotificationType tableName = EventNotificationsHandler.NotificationType.valueOf(
                eventNotification.getEntityTableName());

            // A message with no URL has nothing to open, so its row stays disabled whether or not
            // anything is selected.
            if (tableName == EventNotificationsHandler.NotificationType.notifications
                    && (StringUtility.isNullOrEmpty(eventNotification.getNotificationUrl()))) {
                isEnabled = false;
            } else {
                // With an empty selection every remaining row is enabled. With, say, two items
                // selected, a reminder row stays enabled but a message with a URL is disabled.
                isEnabled = (!_handler.isEmpty())
                        ? (tableName == EventNotificationsHandler.NotificationType.reminders) : true;
            }
        } else {
            isEnabled = false;
        }
        return isEnabled;
    }

    /**
     * Sets up specific views based on the LayoutType that we understand how to deal with.
     *
     * @param data EventNotification to fill in the particular view type
     */
    private TimeElapsedView setupViewDataByLayoutType(Context context, EventNotification data) {
        TimeElapsedView tempView;
        // Setup the data per type
        EventNotificationsHandler.NotificationType tableName = EventNotificationsHandler.NotificationType.valueOf(
            data.getEntityTableName());
        // Only reminders get their own view; notifications and any other constant fall through to
        // the message view.
        switch (tableName) {
            case reminders:
                tempView = new ScheduleReminderView(context);
                break;
            case notifications:
            default:
                tempView = new EventMessageView(context);
                break;
        }
        // Filling the view here lets getView use a freshly built row without binding it again.
        tempView.setupView(data);
        return tempView;
    }

    /**
     * Define the abstract type that identifies each type of layout regardless of the item being selected or not.
     */
    public static abstract class TimeElapsedView extends StyledLinearLayout {
        public StyledTextView notificationTimeElapsed;
        /**
         * Thresholds in seconds: 60 for a minute, 3600 for an hour and 86400 for a day.
         */
        static long SECONDS_IN_MINUTE = 60;
        static long SECONDS_IN_HOUR = SECONDS_IN_MINUTE * 60;
        static long SECONDS_IN_DAY = SECONDS_IN_HOUR * 24;

        public TimeElapsedView(Context context) {
            super(context, null);
        }

        abstract public void setupView(EventNotification data);

        abstract public EventNotificationsHandler.NotificationType getLayoutType();

        /**
         * Shows how long ago the notification was created.
         *
         * @param data the notification
         */
        protected void setTimeElapsed(EventNotification data) {
            // The ranges are half-open: 59 s gives the "moments ago" text, 60 s switches to
            // minutes, 3599 s still shows minutes, 3600 s shows hours, and 86400 s or more shows
            // the creation date.
            long secsElapsed = data.getElapsedTimeInSecondsSinceCreation();
            String timeElapsed;
            if (secsElapsed < SECONDS_IN_MINUTE) {
                timeElapsed = notificationTimeElapsed.getResources().getString(
                    com.pelnenix.bearing.R.string.notification_moments_ago);
            } else if (secsElapsed < SECONDS_IN_HOUR) {
                // The minute count comes from the notification's own getter rather than from
                // secsElapsed; the singular or plural format is then picked from that count.
                long minsElapsed = data.getElapsedTimeInMinutesSinceCreation();
                String minsElapsedFormatPlural = notificationTimeElapsed.getResources().getString(
                    com.pelnenix.bearing.R.string.notification_mins_elapsed_format_plural);
                String minsElapsedFormatSingular = notificationTimeElapsed.getResources().getString(
                    com.pelnenix.bearing.R.string.notification_mins_elapsed_format_singular);
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(minsElapsed, minsElapsedFormatSingular,
                    minsElapsedFormatPlural);
            } else if (secsElapsed < SECONDS_IN_DAY) {
                long hoursElapsed = data.getElapsedTimeInHoursSinceCreation();
                String hoursElapsedFormatPlural = notificationTimeElapsed.getResources().getString(
                    com.pelnenix.bearing.R.string.notification_hours_elapsed_format_plural);
                String hoursElapsedFormatSingular = notificationTimeElapsed.getResources().getString(
                    com.pelnenix.bearing.R.string.notification_hours_elapsed_format_singular);
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(hoursElapsed, hoursElapsedFormatSingular,
                    hoursElapsedFormatPlural);
            } else {
                // Older than a day: show the creation date
                timeElapsed = DateUtility.PATTERN_NOTIFICATION_ELAPSED_TIME.format(data.getCreatedAt());
            }
            // Each subclass constructor assigns notificationTimeElapsed, so it is set before any
            // setupView call reaches this line.
            notificationTimeElapsed.setText(timeElapsed);
        }
    }

    /**
     * The view showing the Plain Message
     */
    public static class EventMessageView extends TimeElapsedView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_event_notification_message;
        public StyledTextView eventMessage;
        public StyledImageView eventMessageIcon;

        public EventMessageView(Context context) {
            super(context);
            // Inflating with this view as root attaches the layout's children directly to it, so
            // findViewById below searches this view's own hierarchy.
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
            eventMessage = (StyledTextView) findViewById(R.id.cc_event_notification_message_text);
            eventMessageIcon = (StyledImageView) findViewById(R.id.cc_event_notification_list_message);
            // This sets the inherited field that setTimeElapsed writes to.
            notificationTimeElapsed = (StyledTextView) findViewById(R.id.cc_event_notification_message_time_elapsed);
        }

        @Override
        public void setupView(EventNotification data) {
            String nxUrl = data.getNotificationUrl();
            // If notification provides a nxUrl (useful link) we should show a special icon, otherwise we should show the regular message icon
            if (!StringUtility.isNullOrEmpty(nxUrl)) {
                eventMessageIcon.setImageResource(com.pelnenix.bearing.R.drawable.ic_list_weblink);
            } else {
                eventMessageIcon.setImageResource(com.pelnenix.bearing.R.drawable.ic_list_message);
            }
            eventMessage.setText(data.getEventMessage());
            setTimeElapsed(data);
        }

        @Override
        public EventNotificationsHandler.NotificationType getLayoutType() {
            // getView compares this value with the item's table name to decide whether a recycled
            // row can be reused.
            return EventNotificationsHandler.NotificationType.notifications;
        }
    }

    /**
     * Schedule reminder item view
     */
    public static class ScheduleReminderView extends TimeElapsedView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_event_notification_reminder;

        public StyledTextView activityName;
        public StyledTextView startDateTime;

        private String startDateTimeFormat;

        public ScheduleReminderView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
            activityName = (StyledTextView) findViewById(R.id.cc_event_notification_schedule_reminder_event_name);
            startDateTime = (StyledTextView) findViewById(R.id.cc_event_notification_schedule_reminder_date);
            notificationTimeElapsed = (StyledTextView) findViewById(R.id.cc_event_notification_schedule_reminder_time_elapsed);
            // The format string is read once per view and reused on every bind.
            startDateTimeFormat = getContext().getString(
                com.pelnenix.bearing.R.string.notification_schedule_date_format);
        }

        @Override
        public void setupView(EventNotification data) {

            activityName.setText(data.getActivityName());
            // The notification is stored as the name view's tag.
            activityName.setTag(data);

            // A new formatter is created on each bind, so no formatter instance is shared between
            // rows.
            SimpleDateFormat formatter = new SimpleDateFormat(startDateTimeFormat);
            String dateTimeString = DateUtility.formattedStringForDateStringUsingFormat(data.getActivityStartDateTime(),
                formatter);
            startDateTime.setText(dateTimeString);
            setTimeElapsed(data);
        }

        @Override
        public EventNotificationsHandler.NotificationType getLayoutType() {
            // This value must match the "reminders" table-name constant that
            // setupViewDataByLayoutType maps to this class, or rows would be rebuilt on every
            // recycle.
            return EventNotificationsHandler.NotificationType.reminders;
        }
    }
}
