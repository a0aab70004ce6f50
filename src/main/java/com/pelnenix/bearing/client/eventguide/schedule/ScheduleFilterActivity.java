/*
 * Runs a two-step schedule filter: a category list fragment first, then, when
 * launchFilterItemFragment is called, an item fragment pushed on the back stack.
 * applySelectedFilter returns the chosen filter to the caller as the activity result under
 * "scheduleFilterObject". The active event is restored and saved by ActiveEventHelper, which reads
 * and writes it through getActiveEvent and setActiveEvent.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.DebugConstants;

public class ScheduleFilterActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {
	@SuppressWarnings("UnusedDeclaration")
	private static final String TAG = ScheduleFilterActivity.class.getSimpleName();
	public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

	private Event event;
	private Fragment itemFragment;
	private Fragment categoryFragment;

	@Override
	protected int specifyContentViewId() {
		return R.layout.view_schedule_filter_activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the event from the saved bundle or the intent before any fragment needs it.
		ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

		// Only on a fresh start; after recreation the fragment manager restores the shown
		// fragment, and adding another would duplicate it.
		if (savedInstanceState == null) {
			categoryFragment = new ScheduleFilterCategoryFragment();
			//Pass through the parcelables
			Bundle bundle = new Bundle();
			// Both extras are forwarded to the category fragment under the same keys.
			bundle.putParcelable("filter_event", getIntent().getParcelableExtra("filter_event"));
			bundle.putParcelable("scheduleFilterObject", getIntent().getParcelableExtra("scheduleFilterObject"));
			categoryFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container, categoryFragment).commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		ActiveEventHelper.saveActiveEvent(outState, this);
	}

	public void launchFilterItemFragment(ScheduleFilterObject itemObject) {
		// The item fragment is reused between picks, so its existing argument bundle is
		// overwritten with the new filter object before each replace.
		createItemFragment().getArguments().putParcelable("scheduleFilterObject", itemObject);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, itemFragment);
		// Back returns from the item list to the category list.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private Fragment createItemFragment() {
		// After recreation this field starts null again, so a new instance is made.
		if (itemFragment == null) {
			itemFragment = new ScheduleFilterItemFragment();
			itemFragment.setArguments(new Bundle());
		}
		return itemFragment;
	}

	/**
	 * Returns the chosen filter as the result of this activity and finishes it.
	 */
	public void applySelectedFilter(ScheduleFilterObject scheduleFilterObject) {
		Intent intent = new Intent();
		intent.putExtra("scheduleFilterObject", scheduleFilterObject);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public Event getActiveEvent() {
		return event;
	}

	@Override
	public void setActiveEvent(Event event) {
		this.event = event;
	}
}
