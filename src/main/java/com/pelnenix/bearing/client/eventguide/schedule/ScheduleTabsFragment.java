/*
 * Shows the schedule pages in a view pager with a fixed tab strip, keeps the activity title on the
 * current page's title, and keeps a count badge on the invitations tab. onViewCreated builds the
 * pager, then the tabs, then the badge, in that order. onStart registers a content observer and
 * onStop drops it; while registered, its changes recount the badge in the background. Activity
 * results reaching this fragment are passed on to each ScheduleFragment page, and the current tab
 * survives recreation through the saved "tab" int.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CCTabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.InvitationsFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.util.StyleManager;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.List;

/**
 * The schedule screen of the event guide (nx://activities): the tabs of {@link ScheduleActivity}
 * (full schedule, my schedule, invitations with the invitations badge) as a fragment. The "tab"
 * argument (a tab title) picks the first tab shown.
 */
public class ScheduleTabsFragment extends Fragment implements Navigator.NxUrlDefined {
    private static final String TAG = ScheduleTabsFragment.class.getSimpleName();

    private ViewPager pager;
    private CCTabLayout tabLayout;
    private ScheduleActivity.SchedulePagerAdapter pagerAdapter;
    /**
     * Stays null when no tab title equals the invitations string, and the badge updates then do
     * nothing.
     */
    private BadgeView notificationBadger;
    /**
     * Created on the first onStart and reused for every later registration.
     */
    private ContentObserver contentObserver;

    /**
     * The tab shown when neither saved state nor the "tab" argument names one.
     */
    protected int getDefaultTab() {
        // Protected so a subclass can start on another page; only initialTab uses it.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_schedule_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pagerAdapter = new ScheduleActivity.SchedulePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Restored state wins over the argument, so a recreated screen stays on the tab the user
        // left rather than the one it was opened with.
        pager.setCurrentItem(savedInstanceState != null ? savedInstanceState.getInt("tab") : initialTab());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(position);
                Fragment fragment = pageFragment(position);
                // Pages that are not a ScheduleFragment, or are not attached yet, are skipped.
                if (fragment instanceof ScheduleFragment && fragment.isAdded()) {
                    ((ScheduleFragment) fragment).onPageSelected();
                }
            }
        });
        // The listener does not fire for the page set before it was added, so the first title is
        // set here.
        setTitle(pager.getCurrentItem());

        tabLayout = (CCTabLayout) view.findViewById(android.R.id.tabhost);
        // Tabs are created from the adapter here, so updateTabs must come after this call to find
        // them through getTabAt.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(CCTabLayout.MODE_FIXED);
        updateTabs();
        // Runs after updateTabs because the count needs the badge that initBadger creates.
        updateNotificationsBadgeCount();
    }

    private int initialTab() {
        // Compared by text, with String.valueOf turning a null title into "null": an argument
        // equal to the title of page 2 returns 2, while a missing argument or no match falls back
        // to getDefaultTab.
        String tab = getArguments() != null ? getArguments().getString("tab") : null;
        for (int i = 0; tab != null && i < pagerAdapter.getCount(); i++) {
            if (tab.equals(String.valueOf(pagerAdapter.getPageTitle(i)))) {
                return i;
            }
        }
        return getDefaultTab();
    }

    private void setTitle(int position) {
        // Skipped while the fragment is detached.
        if (getActivity() != null) {
            getActivity().setTitle(pagerAdapter.getPageTitle(position));
        }
    }

    /**
     * The page fragment the pager made for the position (FragmentPagerAdapter's tag), or null.
     */
    private Fragment pageFragment(int position) {
        // Returns null for a position the pager has not created yet.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Changes made while stopped were not observed, so the count is refreshed on every start
        // as well.
        registerContentObserver();
        updateNotificationsBadgeCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The field is only set once onStart has run, so this check covers a stop without any
        // registration.
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            // Saved under the same key as the argument, but as an int position rather than a
            // title; onViewCreated reads it back.
            outState.putInt("tab", pager.getCurrentItem());
        }
    }

    /**
     * Results of the filter screen (started through this fragment) and of the appointment screen
     * (forwarded by the activity) go on to the schedule pages.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null entries fail the instanceof test and are skipped, and every ScheduleFragment page
        // gets the result, not only the visible one.
        List<Fragment> pages = getChildFragmentManager().getFragments();
        if (pages != null) {
            for (Fragment page : pages) {
                if (page instanceof ScheduleFragment) {
                    page.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public Uri getNxUrl() {
        // The list Uri of the active event's "activity-tracks" type serves as this screen's
        // navigation address.
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "activity-tracks").build();
    }

    private void registerContentObserver() {
        if (contentObserver == null) {
            // The main-looper handler makes onChange, and the AsyncTask it starts, run from the
            // main thread.
            contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    updateNotificationsBadgeCount();
                }
            };
        }
        Event event = ActiveEventHelper.getActiveEvent(this);
        ContentResolver resolver = getActivity().getContentResolver();
        // Watches the invitations list and the schedule-item-invitees entity of the active event;
        // false means only changes to these exact Uris notify, not changes to their descendants.
        for (Uri uri : new Uri[]{EventContentProvider.buildListUri(event, "invitations").build(),
                EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build()}) {
            // A Uri without an authority is not registered.
            if (uri.getAuthority() != null) {
                resolver.registerContentObserver(uri, false, contentObserver);
            }
        }
    }

    /**
     * Counts the pending invitations in the background and shows them on the invitations tab.
     */
    public void updateNotificationsBadgeCount() {
        // Returns early when no badge exists or the fragment is detached, so calls made before
        // onViewCreated or after detaching do nothing.
        if (notificationBadger == null || getActivity() == null) {
            return;
        }
        // Only the application context goes to the background thread, so the task holds no
        // activity.
        final android.content.Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Example: 2 from InvitationsFragment.number_items plus 1 invited schedule item
                // gives 3. The long count is cast to int before the addition.
                return InvitationsFragment.number_items + (int) ScheduleItemInvitee.countScheduleItemsInvitedTo(context);
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (notificationBadger == null) {
                    return;
                }
                // A count of zero or less hides the badge rather than showing "0".
                if (count > 0) {
                    notificationBadger.setText(String.valueOf(count));
                    notificationBadger.show();
                } else {
                    notificationBadger.hide();
                }
            }
        }.execute();
    }

    private void updateTabs() {
        // Resource colors are the fallback; an AViewController activity replaces both with its
        // action bar colors.
        int backgroundColor = getResources().getColor(R.color.nav_bar);
        int textColor = getResources().getColor(R.color.nav_bar_text);
        if (getActivity() instanceof AViewController) {
            backgroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
            textColor = ((AViewController) getActivity()).getActionBarTitleColor();
        }
        // Unselected tab text uses applyAlpha on the text color with 0.7, and selected text uses
        // the text color unchanged.
        int unselected = StyleManager.applyAlpha(textColor, 0.7f);
        tabLayout.setTabTextColors(unselected, textColor);
        tabLayout.setBackgroundColor(backgroundColor);
        tabLayout.setSelectedIndicatorColor(getResources().getColor(R.color.list_section_header_base));
        // Called before the badge colors are set, because initBadger is what creates the badge.
        initBadger(textColor, unselected);
        if (notificationBadger != null) {
            // The badge swaps the bar colors: the text color becomes its background and the bar
            // color becomes its text.
            notificationBadger.setBadgeBackgroundColor(textColor);
            notificationBadger.setTextColor(backgroundColor);
        }
    }

    /**
     * Gives the invitations tab a custom title view with the badge anchored to it.
     */
    private void initBadger(int selectedColor, int unselectedColor) {
        String invitations = getString(com.pelnenix.bearing.R.string.tab_invitations);
        // If several titles matched, each match would replace notificationBadger, so the badge
        // would stay on the last one.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            CCTabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && invitations.equals(String.valueOf(pagerAdapter.getPageTitle(i)))) {
                // Inflated without attaching it; setCustomView places it in the tab.
                TextView title = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.element_tab, tabLayout, false);
                title.setText(invitations);
                // The first state matches selected tabs and the negated attribute matches every
                // unselected one, mapping them to the two colors in the same order.
                title.setTextColor(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}},
                        new int[]{selectedColor, unselectedColor}));
                tab.setCustomView(title);
                // The badge is anchored to the custom title view rather than to the tab itself.
                notificationBadger = new BadgeView(getActivity(), title, true);
                notificationBadger.setBadgeMargin(15);
            }
        }
    }
}
