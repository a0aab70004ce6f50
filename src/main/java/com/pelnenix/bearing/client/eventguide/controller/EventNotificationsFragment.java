/*
 * Shows a sectioned, endlessly paging list of event notifications and lets the user queue reminder
 * rows for deletion through a contextual action mode. setupDataSource builds an
 * EventNotificationsModel and stacks three adapters over it, registering each as a model delegate
 * so load events reach the list. Long clicks, and plain clicks while the queue is non-empty,
 * toggle reminders in deletionHandler, which has this fragment as its selection callback.
 * onToggleSelection starts, retitles or finishes the action mode. onConfirmAction deletes the
 * selected notifications and reloads the model, and every finished load marks the unread items as
 * read. The deletion queue is parceled in onSaveInstanceState and restored in onCreate.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.list.EventNotificationsDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.model.list.EventNotificationsModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Collection;
import java.util.List;

/**
 * Fragment displays list of {@code EventNotification} and allows the user to
 * delete one or more notifications from the list.
 * 
 */
public class EventNotificationsFragment extends ListViewFragment implements
        AdapterView.OnItemLongClickListener, IModelDelegate, AListItemMultiSelectHandler.ListSelectionCallback {
    public static final String TAG = EventNotificationsFragment.class
            .getSimpleName();

    /**
     * Gates the debug logging in onStop and in both click handlers.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTIFICATION_LIST;

    /**
     * Created in setupDataSource and exposed through getModel. Its delegates are the fragment and
     * each adapter layer.
     */
    private EventNotificationsModel<List<ListItem<EventNotification>>> _model;

    /**
     * Created lazily by getBitmapHandler on first use, bound to the activity attached at that
     * time.
     */
    BitmapHandlerFactory bitmapHandlerFactory;

    /**
     * Does the per-notification deletion in onConfirmAction and the mark-as-read step after each
     * load.
     */
    EventNotificationsHandler handler = new EventNotificationsHandler();

    /**
     * Tracks the items queued to be deleted.
     */
    private ListItemSelectionHandler<EventNotification> deletionHandler;

    /**
     * Handed to the model's constructor in setupDataSource as its initial data.
     */
    private List<ListItem<EventNotification>> _savedModelData = null;

    /**
     * Non-null while the delete action bar is showing. It is reset to null in onDestroyActionMode
     * and onSaveInstanceState, so the next selection starts a fresh mode.
     */
    protected ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the queue parceled in onSaveInstanceState so selections survive recreation;
        // otherwise start with an empty handler.
        if (savedInstanceState != null) {
            deletionHandler = savedInstanceState.getParcelable("delete_queue");
        } else {
            deletionHandler = new EventNotificationListItemDeletionHandler();
        }
        // The callback is set on both paths, so a restored queue reports to this new fragment
        // instance.
        deletionHandler.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_card_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // need to set to handle long click
        getListView().setOnItemLongClickListener(this);
        setNoDataMessage(android.R.id.empty,
                getString(com.pelnenix.bearing.R.string.notification_no_data));

        // Disable the default list view selector to allow for custom styling
        // for selected items.
        getListView().setSelector(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty queue (for example, restored after rotation) reopens the action mode, which
        // onSaveInstanceState dropped, and shows the count. With 3 queued items, the
        // number_selected string is formatted with 3.
        if (deletionHandler != null && !deletionHandler.isEmpty()) {
            if (mActionMode == null) {
                mActionMode = ((ActionBarActivity) getActivity())
                        .startSupportActionMode(mActionModeCallback);
            }
            mActionMode.setTitle(String.format(getResources().getString(
                    com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Records the analytics view title as the two resource strings joined by " > " before the
        // page view is reported below.
        getMetricsStringValues().put(
                TrackedParameterType.VIEW_TITLE,
                String.format("%s > %s", getResources().getString(
                        com.pelnenix.bearing.R.string.cc_event_compass), getResources().getString(
                        com.pelnenix.bearing.R.string.cc_event_notifications)));

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                null,
                getArguments(), getMetricsStringValues());
    }

    @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The queue is parceled for onCreate. mActionMode is cleared so onResume starts a new
            // mode instead of retitling the old one.
            outState.putParcelable("delete_queue", deletionHandler);
            mActionMode = null;
        }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG)
            CCLogger.log(TAG, "onStop", "");
        // finish triggers onDestroyActionMode, which clears the queue. If onSaveInstanceState
        // already ran, mActionMode is null here, so the saved queue is left intact.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // The row adapter shares deletionHandler with the click handlers.
        final EventNotificationsDataSourceAdapter adapter = new EventNotificationsDataSourceAdapter(
                deletionHandler);

        // Model needs to be set before setting data source
        _model = new EventNotificationsModel<List<ListItem<EventNotification>>>(
                _savedModelData);
        _model.addDelegate(this);

        adapter.setModel(_model);

        adapter.setLoadableHandler(getBitmapHandler());
        adapter.setDelegate(this);

        // Wraps the row adapter with headers built from list_item_event_notification_header. As a
        // model delegate, it also receives every load event.
        final SectionedListDataSourceAdapter sectionedAdapter = new SectionedListDataSourceAdapter(
                getActivity(), adapter, _model,
                R.layout.list_item_event_notification_header,
                R.id.list_header_title);
        _model.addDelegate(sectionedAdapter);

        // Outermost layer, adding a list_item_loading row. This is the adapter the ListView uses,
        // so the positions in the click handlers index into it.
        final EndlessDataSourceAdapter endlessAdapter = new EndlessDataSourceAdapter(
                getActivity(), sectionedAdapter, R.layout.list_item_loading);
        _model.addDelegate(endlessAdapter);

        setListAdapter(endlessAdapter);

        // Skips loading when the model already reports itself loaded.
        if (!_model.isLoaded()) {
            _model.loadWithMore(false);
        }
    }

    /**
     * Builds the factory on the first call with default_avatar as its default image, then reuses
     * it. That first call needs an attached activity.
     */
    ListBitmapHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory
                    .setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
        }

        return bitmapHandlerFactory.getListBitmapHandler();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions that the outer adapter reports as disabled are ignored entirely.
        boolean enabled = getListAdapter().isEnabled(position);
        if (DEBUG)
            CCLogger.log(TAG, "onListItemClick", String.format(
                    "registered click : view = %s, position = %s, id = %s, enabled = %s",
                    v.getId() != View.NO_ID ? v.getResources()
                            .getResourceName(v.getId()) : v.getClass(),
                    position, id, enabled));
        if (enabled) {
            // An enabled row must hold a ListItem wrapping an EventNotification. Its entity table
            // name must match a NotificationType constant exactly, or valueOf throws.
            EventNotification notification = (EventNotification) ((ListItem) getListAdapter()
                    .getItem(position)).getData();

            EventNotificationsHandler.NotificationType layoutType = EventNotificationsHandler.NotificationType
                    .valueOf(notification.getEntityTableName());
            String nxUrl = null;
            // Reminder rows either navigate to their session detail or toggle in the queue.
            // Notification rows open their own URL only when it is non-empty. Any other type
            // leaves nxUrl null, so nothing opens.
            switch (layoutType) {
                case reminders:
                    // If there is nothing in the queue, a normal click should navigate.  Otherwise we should add to the deletion queue.
                    if (deletionHandler.isEmpty()) {
                        nxUrl = getNXUrlForActivity(notification);
                    } else {
                        // A normal click toggles the item in the deletion queue
                        deletionHandler.toggleSelection(notification);
                        // invalidateViews redraws the visible rows so their queued state is shown.
                        getListView().invalidateViews();
                    }
                    break;
                case notifications:
                    if (!StringUtility.isNullOrEmpty(notification
                            .getNotificationUrl())) {
                        nxUrl = notification.getNotificationUrl();
                    }
                    break;
            }

            if (DEBUG)
                CCLogger.log(String
                        .format("EventNotificationsFragment.onListItemClick : position clicked : %s, entityTableName : %s, entityRecordOid : %s, nxUrl : %s",
                                position,
                                notification.getEntityTableName(),
                                notification.getEntityRecordOid(), nxUrl));

            if (nxUrl != null) {
                Navigator.getInstance().openUrl(nxUrl, getActivity());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
            long id) {
        // Same enabled check and row lookup as onListItemClick.
        boolean enabled = getListAdapter().isEnabled(position);
        if (DEBUG)
            CCLogger.log(TAG, "onItemLongClick", String.format(
                    "registered click : view = %s, position = %s, id = %s, enabled = %s",
                    v.getId() != View.NO_ID ? v.getResources()
                            .getResourceName(v.getId()) : v.getClass(),
                    position, id, enabled));

        if (enabled) {
            EventNotification notification = (EventNotification) ((ListItem) getListAdapter()
                    .getItem(position)).getData();

            EventNotificationsHandler.NotificationType layoutType = EventNotificationsHandler.NotificationType
                    .valueOf(notification.getEntityTableName());
            // Only reminders can be queued; a long click on a notification row changes nothing.
            switch (layoutType) {
                case reminders:
                    deletionHandler.toggleSelection(notification);
                    getListView().invalidateViews();
                    break;
            }
        }

        // The long click is always reported as handled.
        return true;

    }

    private String getNXUrlForActivity(EventNotification notification) {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "activities");
        builder.appendQueryParameter("oid", notification.getSessionOid());

        return builder.toString();
    }
    /**
     * Callback that deletes all items queued for deletion
     */
    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        // Only an EventNotificationListItemDeletionHandler's selections are deleted, one call per
        // notification. The model reloads whatever the handler type is.
        if (handler instanceof EventNotificationListItemDeletionHandler) {
            Collection<EventNotification> queue = ((EventNotificationListItemDeletionHandler) handler)
                    .getSelectedItems();
            for (EventNotification eventNotification : queue) {
                this.handler.deleteNotification(eventNotification);
            }
        }
        _model.loadWithMore(false);
    }

    /**
     * Callback that starts the action mode and finishes it or updates its
     * title depending on whether there are items in the deletion queue.
     */
    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        // Does nothing while detached. With no mode, one is started first, even for an empty
        // queue; that mode is then finished at once, and onDestroyActionMode nulls it.
        if (getActivity() != null) {
            if (mActionMode == null) {
                mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }

            // If the action mode has been initialized, set title and show or hide as needed
            if (deletionHandler != null && mActionMode != null) {
                if (deletionHandler.isEmpty()) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.format(getResources().getString(
                            com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
                }
            }
        }
    }

    /**
     * Deletes the queued items when the delete action is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_delete:
                // After deleteItemsInQueue, onToggleSelection re-reads the queue. It finishes the
                // mode if the queue is empty, or otherwise updates the count.
                deletionHandler.deleteItemsInQueue();
                onToggleSelection(deletionHandler);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public IModel getModel() {
        return _model;
    }

    /**
     * The delegate callbacks left empty here need no action from this fragment; only
     * modelDidFinishLoad does work.
     */
    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // Runs after every load, so viewing the list marks the model's unread notifications as
        // read.
        List<EventNotification> data = _model.getUnreadItems();
        handler.markAsRead(data);
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
    }

    @Override
    public void modelDidChange(IModel model) {
    }

    /**
     * Action bar for the deletion queue, holding a single delete item that is always shown.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Reuses R.id.action_delete, so onActionItemClicked and onOptionsItemSelected both
            // match the same id.
            MenuItem item = menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, com.pelnenix.bearing.R.string.delete_button);
            item.setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after onCreateActionMode, so it reports no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Same delete-then-refresh sequence as onOptionsItemSelected.
                    deletionHandler.deleteItemsInQueue();
                    onToggleSelection(deletionHandler);
                    handled = true;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every exit from the mode (back, finish from onStop or onToggleSelection) discards
            // all queued selections and redraws the rows. mActionMode is nulled on every exit.
            if (mActionMode != null && deletionHandler != null) {
                deletionHandler.clear();
                getListView().invalidateViews();
            }
            mActionMode = null;
        }
    };

}
