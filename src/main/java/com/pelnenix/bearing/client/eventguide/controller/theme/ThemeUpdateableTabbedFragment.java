package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.TabManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/** Extension of {@link ThemeUpdateableFragment} which themes its tabs and updates the notification badge. */
public abstract class ThemeUpdateableTabbedFragment extends ThemeUpdateableFragment {

    /**
     * Index of the tab to show. It is 0 (the first tab) unless the saved state holds another value
     * under the key "tab".
     */
    private int tab = 0;

    /**
     * Stays null when the layout has no notifications_badge_count view, and then
     * updateNotificationsBadgeCount does nothing.
     */
    protected TextView notificationsCountView;
    protected FragmentTabHost tabHost;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find the notifications badge and count on the tab
        notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);

        // Get the tab index from the saved instance state
        if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
            tab = savedInstanceState.getInt("tab");
        }

        // As long as the fragment is recreated with the last index, the state of the tab will be restored
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);

        // Update the theme now that tabHost is set, so the tabs are themed
        updateTheme();

        // The layout must contain a view with android.R.id.tabhost, because tabHost is used here
        // without a null check.
        tabHost.setCurrentTab(tab);
    }

    @Override
    /** Update the theme of this fragment to reflect the AView theme */
    protected void updateTheme() {
        // Without a tab host there is nothing to theme.
        // This is dependent on the layout.
        if (tabHost != null) {
            // The hosting activity must be an AViewController, or this cast throws
            // ClassCastException.
            int backgroundColor    = ((AViewController) getActivity()).getActionBarBackgroundColor();
            int selectedColor      = ((AViewController) getActivity()).getActionBarTitleColor();

            TabManager tabManager = new TabManager(backgroundColor, selectedColor, getResources());
            TabWidget tabs = tabHost.getTabWidget();
            if (tabs != null) {
                tabManager.theme(tabs);
            }
        }
    }

    /* Update the notifications badges count for this tab page. */
    public void updateNotificationsBadgeCount() {
        // Without a badge view, no background task is started.
        if (notificationsCountView != null) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    // Runs off the main thread, so getNotificationsCount must not touch views.
                    return getNotificationsCount();
                }

                @Override
                protected void onPostExecute(String messagesCount) {
                    // Null, empty or "0" hides the badge. Any other text, such as "3", is shown as
                    // it is.
                    if( messagesCount != null && !messagesCount.equals("0") && !messagesCount.equals("")) {
                        notificationsCountView.setText(messagesCount);
                        notificationsCountView.setVisibility(View.VISIBLE);
                    }
                    else {
                        notificationsCountView.setVisibility(View.GONE);
                    }
                }

            };
            Void[] vs = new Void[0];
            // Run through the New Relic instrumentation wrapper
            if (!(task instanceof AsyncTask)) {
                task.execute(vs);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) task, vs);
            }

        }
    }

    /**
     * Called on a background thread. Return the count as text, or null, empty or "0" when there is
     * none.
     */
    protected abstract String getNotificationsCount();

}
