/*
 * Hosts a three-tab screen: the filtered activity feed, the unfiltered activity feed and event
 * notifications. It shows an unread-notification badge and remembers the chosen tab. The starting
 * tab comes from the arguments, then from the saved event setting, and finally defaults to 1. A
 * saved instance state overrides it when the view is rebuilt. The fragment observes notification
 * state while started so the badge count stays current.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Observable;
import java.util.Observer;

public class SocialFeedFragment extends ThemeUpdateableTabbedFragment implements Navigator.NxUrlDefined, Observer{
    public final static String TAG  = SocialFeedFragment.class.getSimpleName();
    public final static boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * -1 means no tab chosen yet; onCreate replaces it before the view uses it.
     */
    private int tab = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tabbed_fragment, container, false);
        String filteredActivityFeed = getString(com.pelnenix.bearing.R.string.filtered_activity_feed);
        String unfilteredActivityFeed = getString(com.pelnenix.bearing.R.string.unfiltered_activity_feed);
        String notifications = getString(com.pelnenix.bearing.R.string.cc_event_notifications);

        // tabHost and notificationsCountView are not declared here and are assigned from the
        // inflated layout.
        tabHost = (FragmentTabHost)root.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        Bundle filteredArgs = new Bundle();
        // Both feed tabs show ActivityFeedFragment and differ only in the model type passed in
        // their arguments.
        filteredArgs.putInt("feedsModelType", SocialWallModel.Type.FILTERED.value());
        tabHost.addTab(tabHost.newTabSpec(filteredActivityFeed).setIndicator(filteredActivityFeed), ActivityFeedFragment.class, filteredArgs);

        Bundle unfilteredArgs = new Bundle();
        unfilteredArgs.putInt("feedsModelType", SocialWallModel.Type.UNFILTERED.value());
        tabHost.addTab(tabHost.newTabSpec(unfilteredActivityFeed).setIndicator(unfilteredActivityFeed), ActivityFeedFragment.class, unfilteredArgs);

        // Tabs are indexed in the order added: 0 filtered feed, 1 unfiltered feed, 2
        // notifications.
        tabHost.addTab(tabHost.newTabSpec(notifications).setIndicator(notifications), EventNotificationsFragment.class, null);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);
        updateTheme();
        // A tab saved by onSaveInstanceState wins over the one chosen in onCreate.
        if(savedInstanceState != null && savedInstanceState.containsKey("tab")) {
            tab = savedInstanceState.getInt("tab");
        }
        tabHost.setCurrentTab(tab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if(args != null && args.containsKey("com.pelnenix.extraData")) {
            //The extras may be nested in a sub-bundle under the same key
            args = args.getBundle("com.pelnenix.extraData");
            if(args != null && args.containsKey("com.pelnenix.extraData")) {
                args = args.getBundle("com.pelnenix.extraData");
            }
            // A missing inner bundle or key leaves tab at -1, so the fallback below still runs.
            tab = args != null ? args.getInt("tab", -1) : -1;
        }

        if(tab == -1) {
            // Falls back to the last tab stored by onPause, and to 1, the unfiltered feed, when
            // nothing is stored.
            String tabIndexAsString = EventSetting.settingValueForName("lastTabViewedInEventCompass");
            if (!TextUtils.isEmpty(tabIndexAsString)) {
                tab = Integer.parseInt(tabIndexAsString);	
            } else {
                tab = 1;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(DEBUG) CCLogger.log(TAG, "onStart", "Tab = " + tab);

        getActivity().setTitle(getResources().getString(com.pelnenix.bearing.R.string.cc_event_compass));
        // Registration here and removal in onStop mean badge updates arrive only while the
        // fragment is started.
        Notification.registerStateChangeObserver(this);
        updateNotificationsBadgeCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    protected String getNotificationsCount() {
        // Counts unread notifications and formats the count for the badge.
        int count = Notification.NotificationState.UNREAD.getCount();
        return BadgeCounter.getCountString(count);
    }

    @Override
    public Uri getNxUrl() {
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "event-compass").build();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification state change refreshes the badge.
        updateNotificationsBadgeCount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabHost != null) {
            // Saved so onViewCreated can reopen the same tab.
            outState.putInt("tab", tabHost.getCurrentTab());
        }

    }

	@Override
    public void onPause() {
	    super.onPause();
	    if (tabHost != null) {
            //Also save the last viewed tab to the settings
            EventSetting.saveSettingValueForName(tabHost.getCurrentTab(), "lastTabViewedInEventCompass", true);
	    }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 100 go to the child fragment whose tag matches the current
        // tab's label, as it was added in onCreateView.
        if(requestCode == 100) {
            if(tabHost != null) {
                String currentTab = tabHost.getCurrentTabTag();
                Fragment currentFragment = getChildFragmentManager().findFragmentByTag(currentTab);
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
