package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * Positive click of the delete confirmation. It removes the item and closes the screen with
 * RESULT_OK.
 */
class MyScheduleAddFragment$2 extends AlertDialogFragment.DialogOnClickListener {

	final MyScheduleAddFragment fragment;
	
	MyScheduleAddFragment$2(MyScheduleAddFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
    @Override
    public void doPositiveClick(AlertDialogFragment fragment) {
    	// The parameter named fragment shadows the field; this.fragment is the owning screen.
    	// Removal runs before the result is set and the activity finishes.
    	this.fragment.removeScheduleItem();
    	this.fragment.getActivity().setResult(Activity.RESULT_OK);
    	this.fragment.getActivity().finish();
    }
}
