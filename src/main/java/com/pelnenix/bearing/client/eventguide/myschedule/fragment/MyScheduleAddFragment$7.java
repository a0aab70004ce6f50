package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

class MyScheduleAddFragment$7 implements View.OnClickListener {

	final MyScheduleAddFragment fragment;
	
	MyScheduleAddFragment$7(MyScheduleAddFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        // Same as the start date handler, but for model.endDateTime.
        fragment.showDatePickerDialog(fragment.model.endDateTime, v.getId());
	}
}
