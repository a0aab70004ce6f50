package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

/**
 * Add-invitation button. It requires sign-in, then a valid relation to the selected event, then
 * fewer than 9 existing invitations.
 */
class MyScheduleAddFragment$1 implements View.OnClickListener {

	final MyScheduleAddFragment fragment;
	
	MyScheduleAddFragment$1(MyScheduleAddFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
    	if (!AuthenticationHelper.isAuthenticated()) {
            fragment.showToast(R.string.not_logged_in);
    	} else {
    		String eventOid = Event.getSelectedEventOid();
    		// With no selected event the block and membership checks are skipped, and only the
    		// invitation limit applies.
    		if(!TextUtils.isEmpty(eventOid)) {
	            // Blocked is checked first, so a blocked user sees the removal dialog rather than
	            // the join prompt.
	            if(User.getInstance().isBlockedFromEvent(eventOid)) {
	                fragment.showRemovedFromEventDialog();
	                return;
	            } else if (!User.getInstance().isAssociatedWithEvent(eventOid)) {
	                fragment.showJoinAttendeeListDialog();
	                return;
	            }
    		}
        	// At 9 or more invitations the add screen is refused. The host activity must be a
        	// MyScheduleAddController or this cast throws.
        	if (((MyScheduleAddController)fragment.getActivity()).getInvitations().size() >= 9) {
            	int toastStringId = R.string.max_invitees;
            	fragment.showToast(toastStringId);
            } else {
            	((MyScheduleAddController)fragment.getActivity()).showAddInvitationFragment();
            }
    	}
	}
}
