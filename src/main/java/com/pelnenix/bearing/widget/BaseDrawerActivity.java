/*
 * Swaps in a drawer toggle for the toolbar button, but only when the content already laid out by
 * the parent onCreate contains a DrawerLayout. When there is none, the toggle stays null and every
 * drawer method does nothing. The open and close events from the toggle reach the subclass hooks
 * and a one-shot closed action. While started, a badgeable screen listens for notification state
 * changes and redraws an unread count badge that is added to the toolbar the first time it is
 * needed.
 */
package com.pelnenix.bearing.widget;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.BadgeCounter;

import java.util.Observable;
import java.util.Observer;

/**
 * A toolbar screen whose layout holds a DrawerLayout with a start drawer; the toolbar's button
 * opens and closes it. Subclasses hear of the drawer opening and closing. On a badgeable screen
 * the toolbar shows the count of unread notifications beside the drawer button.
 */
public abstract class BaseDrawerActivity extends BaseToolbarActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Holds a pending action until the next close; setting it again before a close replaces the
     * earlier one.
     */
    private Runnable drawerClosedAction;
    private TextView badge;

    private final Observer notificationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Observable may notify from any thread, so the refresh is moved to the UI thread
            // before it touches views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBadge();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent onCreate inflates and sets the layout, so it must run first; otherwise the
        // content view would be empty and no DrawerLayout would be found.
        super.onCreate(savedInstanceState);
        View content = findViewById(android.R.id.content);
        // findView searches depth-first and takes the first DrawerLayout in the tree, so a layout
        // with nested drawers gets the outermost one.
        drawerLayout = content == null ? null : findView(content, DrawerLayout.class);
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    onDrawerOpen();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    onDrawerClose();
                    // The field is cleared before the action runs. If the action sets a new closed
                    // action, that one is kept for the following close instead of being wiped.
                    Runnable action = drawerClosedAction;
                    drawerClosedAction = null;
                    if (action != null) {
                        action.run();
                    }
                }
            };
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Syncing again after state restore makes the indicator match a drawer that was
            // reopened from saved state.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at the home button; other items, and every item on
        // screens without a drawer, fall through to the parent.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the drawer has opened.
     */
    protected void onDrawerOpen() {
    }

    /**
     * Called when the drawer has closed.
     */
    protected void onDrawerClose() {
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The action runs once, the next time the drawer has closed.
     */
    public void setDrawerClosedAction(Runnable action) {
        this.drawerClosedAction = action;
    }

    /**
     * Shows the drawer button (instead of an up arrow) in the toolbar.
     */
    public void showDrawerButton() {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
    }

    /**
     * Whether this screen shows the unread notifications badge; only event screens do.
     */
    protected boolean isBadgeable() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register and unregister both check isBadgeable, so it must give the same answer in
        // onStart and onStop or the observer stays registered.
        if (isBadgeable()) {
            Notification.registerStateChangeObserver(notificationObserver);
            // Refreshes immediately, because changes made while the screen was stopped were not
            // observed.
            updateBadge();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isBadgeable()) {
            Notification.unregisterStateChangeObserver(notificationObserver);
        }
    }

    private void updateBadge() {
        final Toolbar toolbar = getToolbar();
        // The badge only appears on screens that have both a toolbar and a drawer.
        if (toolbar == null || drawerLayout == null) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // The count is read off the UI thread; only onPostExecute touches views.
                return Notification.NotificationState.UNREAD.getCount();
            }

            @Override
            protected void onPostExecute(Integer count) {
                // The badge view is created once and reused, so repeated refreshes do not stack
                // TextViews in the toolbar.
                if (badge == null) {
                    badge = new TextView(BaseDrawerActivity.this);
                    badge.setTextColor(getActionBarTitleColor());
                    toolbar.addView(badge, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
                }
                badge.setText(BadgeCounter.getCountString(count));
                // A count of zero hides the badge entirely rather than showing an empty or 0
                // label.
                badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }
}
