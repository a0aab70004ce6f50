package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

class MyScheduleAddFragment$8 implements View.OnClickListener {

	final MyScheduleAddFragment fragment;
	
	MyScheduleAddFragment$8(MyScheduleAddFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        // End time picker on model.endDateTime; unlike the start time handler, it stores no view
        // ID.
        fragment.showTimePickerDialog(fragment.model.endDateTime, v.getId());
	}
}
