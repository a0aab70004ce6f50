package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

class MyScheduleAddFragment$5 implements View.OnClickListener {

	final MyScheduleAddFragment fragment;
	
	MyScheduleAddFragment$5(MyScheduleAddFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        // Start date picker on model.startDateTime, passed the clicked view's ID.
        fragment.showDatePickerDialog(fragment.model.startDateTime, v.getId());
	}
}
