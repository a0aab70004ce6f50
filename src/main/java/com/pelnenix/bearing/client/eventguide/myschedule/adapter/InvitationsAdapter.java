/*
 * Binds Invitation items to rows of list_item_invitation. Each row shows the appointment name, a
 * time line with the place appended, an organizer line hidden when there is no organizer, and an
 * icon for the answer state. Items that are not Invitation leave the row as inflated or recycled.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.date.DateUtility;

/**
 * Rows of the invitations list: appointment name, time and place, organizer and the user's answer.
 */
public class InvitationsAdapter extends ADataSourceAdapter {

    /**
     * The activity is handed to the base adapter as its context.
     */
    public InvitationsAdapter(Activity activity) {
        setContext(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; its fields are all overwritten below for Invitation
        // items.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invitation, parent, false);
        Object item = getItem(position);
        if (item instanceof Invitation) {
            Invitation invitation = (Invitation) item;
            ((TextView) view.findViewById(R.id.invitation_name)).setText(invitation.getName());
            // Start and end are formatted in the selected event's time zone, not the device's.
            String time = DateUtility.formatDisplayableStartAndEndDate(invitation.getStart(), invitation.getEnd(), Event.getSelectedEventTimeZone(), true);
            if (!TextUtils.isEmpty(invitation.getLocationName())) {
                // The place is joined with ", " after the time, or stands alone when the formatted
                // time is empty, e.g. "10:00 - 11:00, Hall B".
                time = TextUtils.isEmpty(time) ? invitation.getLocationName() : time + ", " + invitation.getLocationName();
            }
            ((TextView) view.findViewById(R.id.invitation_time)).setText(time);
            TextView organizer = (TextView) view.findViewById(R.id.invitation_organizer);
            // The organizer text is still set when hidden, so a recycled row never shows a stale
            // name once it becomes visible again.
            organizer.setVisibility(TextUtils.isEmpty(invitation.getOrganizer()) ? View.GONE : View.VISIBLE);
            organizer.setText(view.getContext().getString(com.pelnenix.bearing.R.string.invitation_organizer, invitation.getOrganizer()));
            int icon;
            switch (invitation.getState()) {
                case ACCEPTED:
                    icon = com.pelnenix.bearing.R.drawable.icon_accepted;
                    break;
                case DECLINED:
                    icon = com.pelnenix.bearing.R.drawable.icon_declined;
                    break;
                // Any state other than ACCEPTED or DECLINED, including pending, gets the tentative
                // icon.
                default:
                    icon = com.pelnenix.bearing.R.drawable.icon_tentative;
                    break;
            }
            ((ImageView) view.findViewById(R.id.invitation_state)).setImageResource(icon);
        }
        return view;
    }
}
