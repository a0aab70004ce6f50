package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;

/**
 * Delete button. The confirmation dialog opens only for an item that exists and has a non-null
 * oid.
 */
class MyScheduleAddFragment$3 implements View.OnClickListener {

	final MyScheduleAddFragment fragment;
	final AlertDialogFragment.DialogOnClickListener delegate;
	
	MyScheduleAddFragment$3(MyScheduleAddFragment fragment, AlertDialogFragment.DialogOnClickListener delegate) {
		super();
		this.fragment = fragment;
		this.delegate = delegate;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		ScheduleItem scheduleItem = fragment.model.getScheduleItem();
        if (scheduleItem != null && scheduleItem.getOid() != null) {
        	fragment.showDeleteDialog(this.delegate);
        } else {
        	// A missing or unsaved item shows the empty-event-name toast instead of the dialog.
        	fragment.showToast(R.string.my_schedule_event_toast_empty_event_name);
        }
	}
}
