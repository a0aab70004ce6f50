package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

class MyScheduleAddFragment$6 implements View.OnClickListener {

	final MyScheduleAddFragment fragment;
	
	MyScheduleAddFragment$6(MyScheduleAddFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        fragment.showTimePickerDialog(fragment.model.startDateTime, v.getId());
        // The start time view ID is stored after the picker opens; the end time handler keeps no
        // such ID.
        fragment.startTimeViewid = v.getId();
	}
}
