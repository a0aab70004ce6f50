package com.pelnenix.bearing.client.eventguide.model.list;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a model which can be linked to a list view. In this case, the list view is the list
 * for the notifications screen. Unread notifications are listed first, followed by a section
 * of read notifications.
 */
public class EventNotificationsModel<E> extends Model<List<ListItem<EventNotification>>> implements ISectionedModel {

	/**
	 * Tag used for this class's debug log lines.
	 */
	public static final String TAG = EventNotificationsModel.class.getSimpleName();
	
	private EventNotificationsHandler handler = new EventNotificationsHandler();
	private List<ListItem<EventNotification>> _data;
	private List<EventNotification> mUnreadMessages;

	public EventNotificationsModel(List<ListItem<EventNotification>> data) {
		_data = data;
	}

	@Override
	public int getCount() {
		return (_data != null) ? _data.size() : 0;
	}

	@Override
	public ListItem<EventNotification> getItem(int position) {
		ListItem<EventNotification> toReturn = null;
		// Out-of-range positions, including negative ones, return null instead of throwing.
		if (_data != null && _data.size() != 0 && position < getCount() && position >= 0) {
			toReturn = _data.get(position);
			
			if (DebugConstants.DEBUG)
				CCLogger.log(TAG, "getItem", String.format("position = %s, toReturn = %s", position, toReturn==null?"NULL":toReturn));
			
		}
		
		return toReturn;
	}
	
	@Override
	public void loadWithMore(boolean loadMore) {
		
		if (DebugConstants.DEBUG)
			CCLogger.log(TAG, "loadWithMore", Boolean.toString(loadMore));
		
		// A call made while a load is running is ignored, so only one request is in flight at a
		// time. A call for more is ignored too: every row comes with the first load.
		if (Model.ModelState.loading == getState()) {
			if (DebugConstants.DEBUG)
				CCLogger.log(TAG, "loadWithMore", "already loading content!");

		} else if (!loadMore) {
			didStartLoad();

			// Rows are cleared before the request, so until didFinishRequest runs the model
			// reports zero rows.
			if (_data != null && !_data.isEmpty())
				_data.clear();
			// The unread messages of an earlier load are dropped with its rows.
			mUnreadMessages = null;

			// Only a load with loadMore false issues a request.
			if (!loadMore) {
				HttpClientResultCallback callback = new HttpClientResultCallback() {
					@Override
					public void didStartRequest() {
						// Nothing
					}

					@Override
					public void didFinishWithError(HubError error) {
						// Nothing
					}

					@Override
					public void didFinishRequest(int status, HttpHeaders headers, Object result) {
						// A result counts as found only if it is a non-empty List whose first
						// element is an EventNotification; later elements are not checked.
						boolean didFindResults = (result != null && result instanceof List
								                  && ((List<?>) result).size() > 0 && ((List<?>) result).get(0) instanceof EventNotification);
						
						if (didFindResults) {
							List<EventNotification> notifications = (List<EventNotification>) result;
							
							
							// Add the data and set the unread messages
							//
							addSectionData(notifications, null);
							// The unread section is added with a null title, so it gets no header
							// row and stays at the top, ahead of the read section.
							setUnreadMessages(notifications);
						}
						
						
						// Now add a section for the read messages
						//
						String sectionHeader = ApplicationDelegate.getContext().getString(R.string.notification_past_header);
						
						// The read section is built even when the unread request returned nothing,
						// and it is always appended after the unread rows.
						List<EventNotification> readNotifications = handler.listNotifications(EventNotification.NotificationState.read);
						addSectionData(readNotifications, sectionHeader);
						
						
						if (DebugConstants.DEBUG)
							CCLogger.log(TAG, "loadWithMore", String.format("didFinishRequest : %s : rows found = %s", didFindResults, _data != null ? _data.size():"none"));
						
						// Wrap it up
						//
						didFinishLoad();
					}
				};
				
				// Get the unread messages
				handler.refreshNotifications(EventNotification.NotificationState.unread, callback);
				
				if (DebugConstants.DEBUG)
					CCLogger.log(TAG, "loadWithMore", String.format("%s : rows found = %s", loadMore, _data != null ? _data.size():"none"));
			}
		}
	}

	/**
	 * Sets the current unread messages. The unread messages are the messages that 
	 * appear in the top section.
	 * @param unreadMessages - the unread messages added to the top section.
	 */
	private void setUnreadMessages(List<EventNotification> unreadMessages) {
		// Null or empty input leaves the held list as it is, so getUnreadItems can still return
		// null.
		if (unreadMessages == null || unreadMessages.size() == 0)
			return;
		if (mUnreadMessages == null)
			mUnreadMessages = new ArrayList<EventNotification>();
		
		// Appends to whatever unread messages are already held.
		mUnreadMessages.addAll(unreadMessages);
	}
	
	private void addSectionData(List<EventNotification> sectionData, String title) {
		if (sectionData == null || sectionData.size() == 0)
			return;
		
		// With a title, the first row is a header. For example, 3 read notifications give 4 rows:
		// one header followed by 3 items.
		List<ListItem<EventNotification>> listData = new ArrayList<ListItem<EventNotification>>();
		
		for (int i = 0; i < sectionData.size(); i++) {
			
			EventNotification data = sectionData.get(i);
			
			if (i == 0 && title != null)
				listData.add(new ListItem<EventNotification>(ListItem.ListItemType.SECTION_HEADER, title, null));
			
			// Each item row also carries the section title, which getHeaderStringForPosition
			// reads. Unread rows carry null.
			listData.add(new ListItem<EventNotification>(ListItem.ListItemType.LIST_ITEM, title, data));
		}
		
		
		if (listData != null) {
			
			// Created lazily in case the constructor was given null.
			if (_data == null)
				_data = new ArrayList<ListItem<EventNotification>>();
			
			_data.addAll(listData);
		}
	}
	
	
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean hasMore() {
		boolean hasMore = false;

		// More is reported only while the model holds no rows and is loading or needs a reload.
		// Once any row exists, this is false.
		if (_data == null || _data.size() <= 0) {

			if (getState() != ModelState.error) {
				if (getState() == ModelState.loading
						|| getState() == ModelState.needsReload) {
					hasMore = true;
				}
			}

		}

		if (DebugConstants.DEBUG)
			CCLogger.log(TAG, "hasMore", Boolean.toString(hasMore));

		return hasMore;
	}

	@Override
	public String getHeaderStringForPosition(int position) {
		String toReturn = null;
		if (!isEmpty()) {
			ListItem<EventNotification> item = getItem(position);
			if (item != null) {
				// The header text comes from the row itself, so rows in the untitled unread
				// section give null.
				toReturn = item.getSectionHeader();
			}
		}
		return toReturn;
	}
	
	/**
	 * Returns the list of EventNotification objects which are set to unread.
	 * This list should be displayed in top section (shown before any read
	 * notifications).
	 * @return - unread EventNotifications.
	 */
	public List<EventNotification> getUnreadItems() {
		// Null until the latest load has received a non-empty unread batch.
		return mUnreadMessages;
	}
}
