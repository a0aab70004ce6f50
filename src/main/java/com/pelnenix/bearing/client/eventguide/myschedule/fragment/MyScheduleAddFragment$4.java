package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.util.StringUtility;

class MyScheduleAddFragment$4 implements View.OnClickListener {

	final MyScheduleAddFragment fragment;
	
	MyScheduleAddFragment$4(MyScheduleAddFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Check for empty event name
        if (fragment.model.eventName != null
            && fragment.model.eventName.getText() != null
            && StringUtility.isNullOrEmpty(fragment.model.eventName.getText().toString())) {
            // Reached only for an empty name. A null eventName view or null text falls through to
            // save.
            Toast toast = Toast.makeText(v.getContext(), 
                    R.string.my_schedule_event_toast_empty_event_name, Toast.LENGTH_SHORT);
            // The toast is centered on screen, with no offset.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            fragment.save();
        }
	}
}
