/*
 * Builds the invitee rows of a schedule item's detail screen. doInBackground takes each key of the
 * invitations map and looks up the attendee with that oid. When a schedule item is set, it also
 * looks up that attendee's invitee record for the item. onPostExecute then inflates one row per
 * holder, fills it through load(), sets a status icon and divider, and appends it to the layout. A
 * row with no invitee record gets a remove icon; clicking it deletes the row and, when the
 * activity is an InvitationListContainer, the matching invitation key.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the invitees of a schedule item and adds a status view for each one to the given layout.
 */
public class InviteeListUpdateTask extends AppointmentDetailUpdateTask<Void, Void, List<InviteeListUpdateTask.ScheduleItemInviteeHolder>>
{
	private LayoutInflater inflater;
	private ScheduleItem item;
	private LinearLayout inviteesList;
	/**
	 * Keys are attendee oids; this task never reads the values.
	 */
	private Map<String, JSONObject> invitations;

	public InviteeListUpdateTask(LayoutInflater inflater, ScheduleItem item, LinearLayout layout, Activity activity, Map<String, JSONObject> invitations)
	{
		super(activity);
		this.inflater = inflater;
		this.item = item;
		inviteesList = layout;
		this.invitations = invitations;
	}

	@Override
	protected List<ScheduleItemInviteeHolder> doInBackground(Void... params)
	{
		// A null map yields null, which onPostExecute treats as nothing to show; an empty map
		// yields an empty list.
		if (invitations == null){ return null; }

		final List<ScheduleItemInviteeHolder> items = new ArrayList<ScheduleItemInviteeHolder>();

		for (final String oid : invitations.keySet())
		{
			// Keys with no stored attendee are skipped, so there can be fewer rows than map
			// entries; rows follow the map's key iteration order.
			Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);

			if (attendee != null)
			{
				ScheduleItemInviteeHolder scheduleItemInviteeHolder = new ScheduleItemInviteeHolder();
				// With no schedule item the invitee stays null, so every row gets the remove icon.
				if (item != null)
				{
					ScheduleItemInvitee scheduleItemInvitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(attendee.getIdent(), item.getOid());
					scheduleItemInviteeHolder.invitee = scheduleItemInvitee;
				}
				scheduleItemInviteeHolder.attendee = attendee;
				items.add(scheduleItemInviteeHolder);
			}
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<ScheduleItemInviteeHolder> inviteeInfoHolders)
	{
		super.onPostExecute(inviteeInfoHolders);
		if (inviteeInfoHolders != null && inflater != null)
		{
			for (int i = 0; i < inviteeInfoHolders.size(); i++)
			{
				final ScheduleItemInviteeHolder holder = inviteeInfoHolders.get(i);
				LinearLayout inviteeLayout = (LinearLayout) inflater.inflate(R.layout.list_item_invitee_with_status, inviteesList, false);
				// load returns false for an attendee whose name is empty; that row is dropped
				// without being added.
				boolean success = load(inviteeLayout, holder.attendee);

				if (success)
				{
					updateStatusView(inviteeLayout, holder);

					final View divider = inviteeLayout.findViewById(com.cvent.pollingsdk.R.id.divider);
					// Every holder except the last shows its divider; with three holders, i = 0
					// and 1 show it and i = 2 hides it.
					if (i < inviteeInfoHolders.size() - 1)
					{
						divider.setVisibility(View.VISIBLE);
					}else
					{
						divider.setVisibility(View.GONE);
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					inviteesList.addView(inviteeLayout, params);
				}
			}
			// A skipped last holder leaves the last row added with its divider.
			if (inviteesList.getChildCount() > 0)
			{
				inviteesList.getChildAt(inviteesList.getChildCount() - 1).findViewById(com.cvent.pollingsdk.R.id.divider).setVisibility(View.GONE);
			}
		}
	}

	private void updateStatusView(final View inviteeView, final ScheduleItemInviteeHolder holder)
	{
		ImageView statusView = (ImageView) inviteeView.findViewById(R.id.cc_my_contact_status);

		if (statusView != null)
		{
			Activity activity = getActivity();
			if (activity != null)
			{
				// A null invitee means there is no stored invitee record for this attendee, or no
				// schedule item was given.
				if (holder.invitee == null)
				{
					statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_remove));
					statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.remove_invitee));
					statusView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The index is looked up when the click happens, because earlier
							// removals shift the positions of the rows.
							int childIndexToRemove = inviteesList.indexOfChild(inviteeView);
							if (invitations != null)
							{
								final int invitationCt = inviteesList.getChildCount();
								// With a single row there is no row above it whose divider needs
								// changing.
								if (invitationCt > 1)
								{
									// When the clicked row is the last row, the row above
									// becomes the last one, so its divider is hidden.
									if (childIndexToRemove == invitationCt - 1)
									{
										final View previousElement = inviteesList.getChildAt(childIndexToRemove - 1);
										previousElement.findViewById(com.cvent.pollingsdk.R.id.divider).setVisibility(View.GONE);
									}
								}
								inviteesList.removeViewAt(childIndexToRemove);
								Activity activity = getActivity();
								// The invitation key is removed only when the activity implements
								// InvitationListContainer; otherwise only the row disappears.
								if (activity instanceof InvitationListContainer)
								{
									((InvitationListContainer) activity).removeInvitation(holder.attendee.getOid());
								}
							}
						}
					});

				}else if (holder.invitee.getState() != null && ScheduleItemInvitee.State.PENDING != holder.invitee.getState())
				{
					// States other than PENDING, ACCEPTED and DECLINED leave the icon the layout
					// already has.
					if (ScheduleItemInvitee.State.ACCEPTED == holder.invitee.getState())
					{
						statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_status_accepted));
						statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.accepted_invite));
					}
					else if (ScheduleItemInvitee.State.DECLINED == holder.invitee.getState())
					{
						statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_status_declined));
						statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.declined_invite));
					}

				}else
				{
					// Reached for a null state or PENDING.
					statusView.setContentDescription(activity.getResources().getString(com.pelnenix.bearing.R.string.description_invitee_status_pending));
					statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.pending_invite));
				}
			}
		}
	}

	/**
	 * Pairs an attendee with its invitee record for the schedule item; the invitee may be null.
	 */
	static class ScheduleItemInviteeHolder
	{
		public Attendee attendee;
		public ScheduleItemInvitee invitee;
	}
}
