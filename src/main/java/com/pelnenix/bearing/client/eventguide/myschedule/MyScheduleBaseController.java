/*
 * Base activity for the My Schedule flow. It restores and saves the active event through
 * ActiveEventHelper. It also holds the invitations map, keyed by attendee oid, which subclasses
 * and the invitee tasks read and change through InvitationListContainer.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base controller for the My Schedule user flow
 */
public abstract class MyScheduleBaseController extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext, InvitationListContainer
{
	protected Event event;

	/**
	 * Starts empty; initInviteesList fills it. getInvitations hands out this same map, so changes
	 * made by callers are visible here.
	 */
	protected Map<String, JSONObject> invitations = new HashMap<String, JSONObject>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActiveEventHelper.initActiveEvent(savedInstanceState, this.getIntent(), this);
	}

	@Override
	protected int specifyContentViewId()
	{
		return R.layout.view_simple_toolbar;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		ActiveEventHelper.saveActiveEvent(savedInstanceState, this);
	}

	@Override
	public Map<String, JSONObject> getInvitations()
	{
		return invitations;
	}

	@Override
	public void removeInvitation(String key)
	{
		// Removing a key that is absent leaves the map unchanged.
		invitations.remove(key);
	}

	/**
	 * Initializes the invitations map used in this UI
	 */
	protected void initInviteesList()
	{
		// Reads the ScheduleItem stored under "schedule_item"; its invitees are added on top of
		// existing entries, and without such an item the map stays as it was.
		Bundle bundle = getIntent().getExtras();
		ScheduleItem scheduleItem = bundle.getParcelable("schedule_item");
		if (scheduleItem != null)
		{
			invitations.putAll(scheduleItem.getInvitees());
		}
	}

	@Override
	public Event getActiveEvent()
	{
		return event;
	}

	@Override
	public void setActiveEvent(Event event)
	{
		this.event = event;
	}
}
