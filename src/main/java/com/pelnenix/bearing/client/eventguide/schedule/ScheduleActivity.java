/*
 * Hosts a three-page tab pager (Schedule, My Schedule, Invitations), keeps the activity title in
 * step with the selected page and shows a count badge on the Invitations tab. onCreate builds the
 * pager and tabs, then updateTabs applies theme colors and builds the badge through initBadger,
 * then a first count runs. Between onStart and onStop a content observer watches the invitations
 * and schedule-item-invitee URIs and recounts on each change. The current page index is saved
 * under "tab" and restored in initTabs.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CCTabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.InvitationsFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.view.util.StyleManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.readystatesoftware.viewbadger.BadgeView;

public class ScheduleActivity extends GuideActivity implements Navigator.NxUrlDefined {
    private static final String TAG = ScheduleActivity.class.getSimpleName();

    /**
     * Created once, on the first onStart, and reused for every later start and stop.
     */
    private ContentObserver contentObserver;
    public ViewPager pager;
    public CCTabLayout tabLayout;
		private SchedulePagerAdapter pagerAdapter;
    /**
     * Null until initBadger finds the Invitations tab; while null, updateNotificationsBadgeCount
     * does nothing.
     */
    BadgeView notificationBadger;

    @Override
    protected int specifyContentViewId() {
			return R.layout.view_expandable_tabbed_event_guide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: updateTabs needs tabLayout and pagerAdapter from initTabs, and the count
        // needs the badge that updateTabs creates.
        initTabs(savedInstanceState);
        updateTabs();
        updateNotificationsBadgeCount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", pager.getCurrentItem());
    }

    public Uri getNxUrl() {
        Event event = ActiveEventHelper.getActiveEvent(this);
        return EventContentProvider.buildListUri(event, "activity-tracks")
                .build();
    }

		private void initTabs(Bundle savedInstanceState) {
    	pager = (ViewPager) findViewById(R.id.pager);
    	pagerAdapter = new SchedulePagerAdapter(getSupportFragmentManager());
	    pager.setAdapter(pagerAdapter);
	    // The page is restored before the listener is added, so onPageSelected does not fire for
	    // it; the title is therefore set by hand further down.
	    if(savedInstanceState!=null){
		    pager.setCurrentItem(savedInstanceState.getInt("tab"));
	    }
			ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					//Nothing here..
				}

				@Override
				public void onPageSelected(int position) {
					setTitle(pagerAdapter.getPageTitle(position));

					//Notify schedule fragments that their page was selected
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
					if(fragment instanceof ScheduleFragment) {
						((ScheduleFragment) fragment).onPageSelected();
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					//Nothing here
				}
			};
			setTitle(pagerAdapter.getPageTitle(pager.getCurrentItem()));
			pager.addOnPageChangeListener(pageChangeListener);

	    tabLayout = (CCTabLayout) findViewById(android.R.id.tabhost);
	    tabLayout.setupWithViewPager(pager);
	    tabLayout.setTabMode(CCTabLayout.MODE_SCROLLABLE);
    }

    private void registerBroadcastReceiver() {
			if(contentObserver == null) {
				// With no Handler, onChange is dispatched directly on the thread that delivers the
				// change notification.
				contentObserver = new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange, Uri uri) {
						super.onChange(selfChange, uri);
						updateNotificationsBadgeCount();
					}
				};
			}
			Event event = ActiveEventHelper.getActiveEvent(this);
			Uri invitationsStream = EventContentProvider
			    .buildListUri(event, "invitations")
			    .build();
			Uri scheduleItemInviteesUri = EventContentProvider
			    .buildEntityUri(event, "schedule-item-invitees")
			    .build();
			ContentResolver resolver = this.getContentResolver();
			// A URI without an authority is not registered.
			if (invitationsStream.getAuthority() != null) {
				// notifyForDescendants is false, so only changes to these exact URIs trigger a
				// recount.
				resolver.registerContentObserver(invitationsStream, false, contentObserver);
			}
			if (scheduleItemInviteesUri.getAuthority() != null) {
				resolver.registerContentObserver(scheduleItemInviteesUri, false, contentObserver);
			}
		}

    public void updateNotificationsBadgeCount() {
			if (notificationBadger != null) {
				AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						// Static count kept by InvitationsFragment plus the invitee rows counted
						// in the database; 2 invitations and 3 invited items show "5".
						int invitationsCount = InvitationsFragment.number_items;
						int number_invited = (int) ScheduleItemInvitee.countScheduleItemsInvitedTo(getApplicationContext());
						return invitationsCount + number_invited;
					}

					@Override
					protected void onPostExecute(Integer count) {
						// A total of zero hides the badge instead of showing "0".
						if (count > 0) {
							notificationBadger.setText(String.valueOf(count));
							notificationBadger.show();
						} else {
							notificationBadger.hide();
						}
					}
				};
				AsyncTaskInstrumentation.execute(task, new Void[0]);
			}
		}

    @Override
    protected void updateTheme() {
        updateTabs();
    }

    private void unregisterBroadcastReceiver() {
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(contentObserver);
    }

    protected void updateTabs() {
        int actionbarBgColor = getActionBarBackgroundColor();
        int actionbarTextColor = getActionBarTitleColor();
        if(tabLayout != null) {
            // Unselected tab text is the title color at 70% alpha, and selected tab text is the
            // full color.
            tabLayout.setTabTextColors(
                    StyleManager.applyAlpha(actionbarTextColor, 0.7f),
                    actionbarTextColor
            );
            tabLayout.setBackgroundColor(actionbarBgColor);
            tabLayout.setSelectedIndicatorColor(getResources().getColor(R.color.list_section_header_base));
			if (pagerAdapter != null) {
	            // Reloading the tabs from the adapter replaces the Tab objects, which is why the
	            // custom view and badge are built again right after.
	            tabLayout.setTabsFromPagerAdapter(pagerAdapter);

	            // For consistency with our tabs when selected, we will use full alpha to define the content color
				 // and set the unselected color to 70% alpha.
	            initBadger(actionbarTextColor, StyleManager.applyAlpha(actionbarTextColor, 0.7f));
			}
        }
        // Badge colors invert the tab bar: the badge fill takes the text color and the badge text
        // takes the bar background.
        if (notificationBadger != null) {
            notificationBadger.setBadgeBackgroundColor(actionbarTextColor);
            notificationBadger.setTextColor(actionbarBgColor);
        }
    }

		private boolean initBadger(int colorAlpha, int unselectedColor) {
    	boolean badgeWasInit = false;
			CCTabLayout.Tab invitationsTab = null;
			// The tab is found by its title text, not by position; if several titles match, the
			// last one wins.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				if (pagerAdapter.getPageTitle(i).equals(getString(com.pelnenix.bearing.R.string.tab_invitations))) {
					invitationsTab = tabLayout.getTabAt(i);
				}
			}
			if (invitationsTab != null) {
    		// Inflated without attaching, because the tab takes the view through setCustomView.
    		TextView invitationsBtn = (TextView) LayoutInflater.from(this).inflate(R.layout.element_tab, tabLayout, false);
        invitationsBtn.setText(getString(com.pelnenix.bearing.R.string.tab_invitations));
				// ColorStateList uses the first state that matches, so the selected entry must
				// come before the unselected one.
				int[][] states = new int[][]{
					new int[]{ android.R.attr.state_selected}, // selected
					new int[]{-android.R.attr.state_selected}, // unselected
				};
				int[] colors = new int[]{
					colorAlpha,
					unselectedColor
				};
				ColorStateList fill = new ColorStateList(states, colors);
				invitationsBtn.setTextColor(fill);
				invitationsTab.setCustomView(invitationsBtn);

				// Each call replaces the previous badge reference with one anchored to the new tab
				// view.
				notificationBadger = new BadgeView(this, invitationsBtn, true);
				notificationBadger.setBadgeMargin(15);
				badgeWasInit = true;
			}
			return badgeWasInit;
		}

	public static class SchedulePagerAdapter extends FragmentPagerAdapter {
		private int count;

		public SchedulePagerAdapter(FragmentManager fm) {
			super(fm);
			count = initCount();
		}

		/**
		 * Both flags are constant true, so the count is always 1 + 1 + 1 = 3.
		 */
		private int initCount() {
			int count = 1; //Schedule is default selected
			boolean myScheduleEnabled = true;
			boolean invitationEnabled = true;
			if (myScheduleEnabled) {
				count++;
			}
			if (invitationEnabled) {
				count++;
			}
			return count;
		}

		/**
		 * Positions 2 and above all get the Invitations title; the application context lets this
		 * static class load strings without an activity.
		 */
		public CharSequence getPageTitle(int position) {
			String title;
			Context context = ApplicationDelegate.getContext();
			switch (position) {
				case 0:
					title = context.getString(com.pelnenix.bearing.R.string.tab_schedule);
					break;
				case 1:
					title = context.getString(com.pelnenix.bearing.R.string.tab_my_schedule);
					break;
				default:
					title = context.getString(com.pelnenix.bearing.R.string.tab_invitations);
					break;
			}
			return title;
		}

		@Override
		public int getItemPosition(Object object) {
			return FragmentPagerAdapter.POSITION_NONE;
		}

		@Override
		public Fragment getItem(int i) {
			// Schedule and My Schedule share ScheduleFragment and differ only in "mode" (0 and 1);
			// any later position becomes InvitationsFragment flagged with "from_schedule".
			Bundle arguments = new Bundle();
			Fragment fragment;
			if (i == 0) {
				fragment = new ScheduleFragment();
				arguments.putInt("mode", 0);
			} else if (i == 1) {
				//My Schedule
				fragment = new ScheduleFragment();
				arguments.putInt("mode", 1);
			} else {
				//Invitations
				fragment = new InvitationsFragment();
				arguments.putBoolean("from_schedule", true);
			}
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public int getCount() {
			return count;
		}
	}
}
