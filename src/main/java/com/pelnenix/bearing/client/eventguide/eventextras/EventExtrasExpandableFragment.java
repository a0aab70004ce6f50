/*
 * Turns the flat row list of an EventExtrasModel into expandable groups and shows them, followed
 * by a settings group, in an ExpandableListView the fragment creates itself. onActivityCreated
 * builds the models and the row adapter; onStart sets the active event, listens for user changes
 * and reloads. A reload loads the model on a pool thread, then on the main thread rebuilds the
 * groups list, notifies the adapter and expands every group. That groups list is shared by the
 * adapter and the click handlers. Clicks open a row's nxurl through the drawer helper or run a
 * settings action.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The side navigation drawer of the event guide ("drawerFragmentPhone"): the sections of the
 * {@link EventExtrasModel} (home, my items, the event's launch items) as expandable groups, and a
 * settings group with the {@link SideNavSettingsModel} rows. A long press on the settings group
 * reveals the diagnostic tools row until the drawer opens again. With the side nav the fragment
 * also fills the drawer's user info (name and photo of the signed-in user); a user change
 * ("com.pelnenix.userUpdated") rebuilds both.
 */
public class EventExtrasExpandableFragment extends Fragment {

    /**
     * Holds the flat rows: String entries are section headers and JSONObject entries are rows.
     * Groups store positions into this list.
     */
    private EventExtrasModel model;
    /**
     * Draws the non-settings child rows, addressed by their model position.
     */
    private EventExtrasTabletAdapter rowAdapter;
    private SideNavSettingsModel settingsModel;
    /**
     * Created together with the fragment so onCreateView can attach it before the models exist; it
     * reads groups and the models only when the list asks for them.
     */
    private final SideNavAdapter adapter = new SideNavAdapter();
    private ExpandableListView listView;

    /** A group: a title and the model positions of its rows (or settings rows). */
    private static class Group {
        /**
         * Null for an untitled group, whose header view is then hidden.
         */
        final String title;
        /**
         * Model position of the section header, or -1 for the home group, untitled groups and the
         * settings group.
         */
        final int headerPosition;
        /**
         * Model positions of the group's rows. Always empty for the settings group, whose children
         * come from settingsModel.
         */
        final List<Integer> rows = new ArrayList<Integer>();
        final boolean settings;

        Group(String title, int headerPosition, boolean settings) {
            this.title = title;
            this.headerPosition = headerPosition;
            this.settings = settings;
        }
    }

    /**
     * Rebuilt by buildGroups and read by the adapter and the click handlers.
     */
    private final List<Group> groups = new ArrayList<Group>();

    private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped when the fragment is not attached to an activity.
            if (isAdded()) {
                reload();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ExpandableListView(inflater.getContext());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // No indicator arrow; group headers show only their title.
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // true consumes the click (the home group); false lets the list expand or collapse
                // the group.
                return onGroupSelected(groupPosition);
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                onChildSelected(groupPosition, childPosition);
                return true;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the flat list position into a packed group/child position. Only a long
                // press on the settings group's own header reveals the tool; child rows fall
                // through.
                long packed = listView.getExpandableListPosition(position);
                int group = ExpandableListView.getPackedPositionGroup(packed);
                if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_GROUP
                        && group >= 0 && group < groups.size() && groups.get(group).settings) {
                    // The flag lasts until hideDiagnosticTool clears it. The settings rows are
                    // rebuilt and the group is expanded so the new row shows.
                    settingsModel.setRevealDiagnosticTool(true);
                    settingsModel.reload();
                    adapter.notifyDataSetChanged();
                    listView.expandGroup(group);
                    // Consuming the long press keeps it from also acting as a click.
                    return true;
                }
                return false;
            }
        });
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The models are created here, and onStart and the list listeners use them.
        model = new EventExtrasModel(getActivity(), ApplicationDelegate.isTablet(), null);
        RemoteImageBinder binder = new RemoteImageBinder(R.id.list_item_async_image, null, "image_url");
        rowAdapter = new EventExtrasTabletAdapter(getActivity(), model, new String[]{"title"}, new int[]{R.id.list_item_title}, binder);
        settingsModel = new SideNavSettingsModel(getActivity(), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The event is set before the reload so the first load reads the current event's launch
        // items.
        model.setEvent(ActiveEventHelper.getActiveEvent(getActivity()));
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(userReceiver, new IntentFilter("com.pelnenix.userUpdated"));
        reload();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(userReceiver);
        super.onStop();
    }

    /** Shows the signed-in user (name and photo) above the rows; hidden while signed out. */
    private void displayUserInfo() {
        Activity activity = getActivity();
        // The user info views live in the activity's layout, not in this fragment's list; when the
        // activity has none, nothing is shown.
        View container = activity == null ? null : activity.findViewById(R.id.cc_event_extras_user_info_container);
        if (container == null) {
            return;
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        ((TextView) container.findViewById(R.id.cc_user_name)).setText(User.getInstance().displayName());
        LoadableImageView icon = (LoadableImageView) container.findViewById(R.id.cc_user_icon_async);
        ILoadable photo = User.getInstance().getUserIcon();
        // The photo is loaded only inside a GuideActivity, which supplies the bitmap handler;
        // otherwise only the name is filled in.
        if (photo != null && activity instanceof GuideActivity) {
            icon.setBitmapHandler(((GuideActivity) activity).getBitmapHandler());
            icon.setLoadable(photo);
        }
    }

    /** Hides the diagnostic tools row again (called when the drawer opens). */
    public void hideDiagnosticTool() {
        // Does nothing before onActivityCreated (settingsModel is null) or when the row is already
        // hidden, so no needless rebuild happens.
        if (settingsModel != null && settingsModel.getRevealDiagnosticTool()) {
            settingsModel.setRevealDiagnosticTool(false);
            settingsModel.reload();
            adapter.notifyDataSetChanged();
        }
    }

    /** Rebuilds the rows: the event's launch items are read off the main thread. */
    void reload() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a pool thread; the load is marked finished with didFinishLoad on the
                // main thread afterwards.
                model.loadWithMore(true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                model.didFinishLoad();
                // If the fragment was detached during the load, the model still finishes but
                // nothing is shown.
                if (isAdded()) {
                    displayUserInfo();
                    settingsModel.reload();
                    buildGroups();
                    adapter.notifyDataSetChanged();
                    // Every group, including settings, is expanded after each reload, which undoes
                    // any collapse the user made.
                    for (int i = 0; i < groups.size(); i++) {
                        listView.expandGroup(i);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void buildGroups() {
        // Example: entries ["home_header", "Agenda", {row}, {row}, {row}] give a home group with
        // no rows, an "Agenda" group with header position 1 and rows 2, 3 and 4, and then the
        // settings group.
        groups.clear();
        Group current = null;
        JSONArray data = model.getData();
        int count = (data == null) ? 0 : data.length();
        for (int i = 0; i < count; i++) {
            Object entry = model.getItem(i);
            if ("home_header".equals(entry)) {
                current = new Group(model.getHomeButtonItem().optString("title"), -1, false);
                groups.add(current);
                // current is reset so rows right after the home entry start an untitled group. The
                // home group must stay row-less to be recognised as home.
                current = null;
            } else if (entry instanceof String) {
                current = new Group((String) entry, i, false);
                groups.add(current);
            } else if (entry instanceof JSONObject) {
                // Rows before any header, or right after the home entry, collect into a group with
                // no title.
                if (current == null) {
                    current = new Group(null, -1, false);
                    groups.add(current);
                }
                current.rows.add(i);
            }
        }
        // The settings group is always last.
        groups.add(new Group(getString(R.string.cc_side_nav_settings), -1, true));
    }

    /** The home group opens the event's home; other groups expand and collapse. */
    private boolean onGroupSelected(int groupPosition) {
        Group group = groups.get(groupPosition);
        // Only the home group has no rows, no header position and no settings flag, because an
        // untitled group is created together with its first row.
        if (!group.settings && group.rows.isEmpty() && group.headerPosition == -1) {
            navigate(model.getHomeButtonItem(), null);
            return true;
        }
        return false;
    }

    private void onChildSelected(int groupPosition, int childPosition) {
        Group group = groups.get(groupPosition);
        Activity activity = getActivity();
        if (group.settings) {
            // Settings children index straight into settingsModel by child position.
            SideNavSettingsModel.SideNavSetting setting = settingsModel.get(childPosition);
            if (activity instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                MenuItemSelectionHandler.onMenuItemSelected(setting.getAction(), (MenuItemSelectionHandler.MenuItemSelectionActions) activity);
            }
            return;
        }
        // Maps the child position through the group's row list back to a model position.
        JSONObject row = (JSONObject) model.getItem(group.rows.get(childPosition));
        // Only rows flagged "launch_item" are looked up by their "oid"; other rows navigate with a
        // null launch item.
        LaunchItem launchItem = row.optBoolean("launch_item") ? model.getLaunchItem(row.optString("oid")) : null;
        navigate(row, launchItem);
    }

    private void navigate(JSONObject row, LaunchItem launchItem) {
        String url = row.optString("nxurl", null);
        Activity activity = getActivity();
        // A row without "nxurl", or a detached fragment, does nothing, and the drawer stays open.
        if (url == null || activity == null) {
            return;
        }
        // Nothing opens when the url is the screen already shown; the drawer just closes.
        DrawerNavigationHelper.open(url, activity, launchItem);
        if (activity instanceof GuideActivity) {
            ((GuideActivity) activity).closeDrawer();
        }
    }

    private class SideNavAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            Group group = groups.get(groupPosition);
            // The settings group counts the settings model's rows; other groups count their
            // collected row positions.
            return group.settings ? settingsModel.size() : group.rows.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Group group = groups.get(groupPosition);
            return group.settings ? settingsModel.get(childPosition) : model.getItem(group.rows.get(childPosition));
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Example: group 2, child 5 gives 2005. Ids stay distinct while every group has fewer
            // than 1000 children.
            return groupPosition * 1000L + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which shift when the groups are rebuilt.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Group group = groups.get(groupPosition);
            // Uses the same home test as onGroupSelected. Home gets a plain row layout so it looks
            // like an item; other groups get a section header.
            boolean home = !group.settings && group.headerPosition == -1 && group.rows.isEmpty();
            int layout = home ? R.layout.list_item_simple : R.layout.list_header;
            int titleId = home ? R.id.list_item_title : R.id.list_header_title;
            // convertView is not reused; each call inflates a new view.
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            TextView title = (TextView) view.findViewById(titleId);
            title.setText(group.title);
            // An untitled group gets a hidden header, so its rows appear directly under the
            // previous group.
            view.setVisibility(group.title == null ? View.GONE : View.VISIBLE);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Group group = groups.get(groupPosition);
            if (group.settings) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
                ((TextView) view.findViewById(R.id.list_item_title)).setText(settingsModel.get(childPosition).getTitle());
                return view;
            }
            // The row adapter draws the model row at its flat position, and no recycled view is
            // passed to it.
            return rowAdapter.getView(group.rows.get(childPosition), null, parent);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
