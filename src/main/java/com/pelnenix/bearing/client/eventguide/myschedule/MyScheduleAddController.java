/*
 * Drives the add-schedule-item screen by swapping a single container between the add form fragment
 * and the invitee picker fragment. On creation it fills the invitations map from the launching
 * intent in a background task and shows the add form, without animation, only after that finishes.
 * Pressing back in the picker returns to the form instead of leaving the activity. Invitees picked
 * there are merged into the map before the form is shown again.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleAddFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;

import java.util.Map;

import org.json.JSONObject;

/**
 * Shows the main MyScheduleAddFragment
 */
public class MyScheduleAddController extends MyScheduleBaseController
{
	private static final String TAG = MyScheduleAddController.class.getSimpleName();
	public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

	private MyScheduleAddFragment addFragment;
	private AddInviteesFragment inviteesFragment;
	private Fragment currentFragment;
	private ScheduleItem currentScheduleItem;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		new CustomAsyncTask<Void, Void, Void>(this)
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				initInviteesList();
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				// The -1 animation ids are never used because animate is false.
				showMyScheduleAddFragment(false, -1, -1);
			}
		}.execute();
	}

	@Override
	public void onBackPressed()
	{
		if (currentFragment instanceof AddInviteesFragment)
		{
			showMyScheduleAddFragment();
		}else
		{
			super.onBackPressed();
		}
	}

	public void showMyScheduleAddFragment()
	{
		showMyScheduleAddFragment(true, R.anim.enter_from_left, R.anim.exit_to_right);
	}

	private void showMyScheduleAddFragment(boolean animate, int enterAnim, int exitAnim)
	{
		// Each fragment is created on first use and then reused, so going back and forth keeps the
		// same instance.
		if (addFragment == null)
		{
			addFragment = new MyScheduleAddFragment();
		}
		showFragment(addFragment, animate, enterAnim, exitAnim);
		showUpButton();
	}

	public void showAddInvitationFragment()
	{
		if (inviteesFragment == null)
		{
			inviteesFragment = new AddInviteesFragment();
		}
		showFragment(inviteesFragment, true, R.anim.enter_from_right, R.anim.exit_to_left);
		// The up button stays hidden while the picker is shown; back from the picker goes through
		// onBackPressed.
		hideUpButton();
	}

	private void showFragment(Fragment frag, boolean animate, int enterAnim, int exitAnim)
	{
		// Nothing is switched while the activity is finishing, and currentFragment then keeps its
		// old value.
		if (!isFinishing())
		{
			currentFragment = frag;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// Each time a fragment is shown it gets the launching intent's extras as its
			// arguments.
			frag.setArguments(getIntent().getExtras());

			if (animate)
			{
				ft.setCustomAnimations(enterAnim, exitAnim);
			}

			// replace removes whatever fragment the container held, so only one of the two is
			// attached at a time.
			ft.replace(R.id.container, frag);
			ft.commit();
		}
	}

	public void onInvitationsAdded(Map<String, JSONObject> lastChanges)
	{
		// putAll overwrites entries whose oid keys are already present with the newly picked
		// values.
		invitations.putAll(lastChanges);
		showMyScheduleAddFragment();
	}

	public void setCurrentScheduleItem(ScheduleItem item)
	{
		currentScheduleItem = item;
	}

	public ScheduleItem getCurrentScheduleItem()
	{
		return currentScheduleItem;
	}

}
