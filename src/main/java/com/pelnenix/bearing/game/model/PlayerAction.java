/*
 * Holds one player action as a JSON object with uuid, trigger_name and triggered_at. The nested
 * Trigger pairs a TriggerName with a UTC timestamp captured when it is built, and the constructor
 * copies both into the object.
 */
package com.pelnenix.bearing.game.model;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerAction extends JSONObject {

	public enum TriggerName {
		ACCEPT_APPOINTMENT, ACTIVITY_FEED_POST_PHOTO, ADD_PERSONAL_APPT,
		ADD_SESSION, BOOKMARK_PAGE, MAKE_CONNECTION, RATE_SESSION,
		RECEIVE_MESSAGE, SEND_CONTACT_REQUEST, SEND_MESSAGE, SIGNUP_LOGIN,
		SOCIAL_SHARE, TAKE_NOTE, TAKE_POLL, TAKE_SURVEY, TAP_BANNER,
		VIEW_ACTIVITY_FEED, VIEW_ATTENDEE_LIST, VIEW_ATTENDEE_PROFILE,
		VIEW_EVENT_GUIDE, VIEW_ORG_DETAIL, VIEW_SCHEDULE,
		VIEW_SESSION_DETAIL, VIEW_SPEAKER_DETAIL, VIEW_SPONSOR_DETAIL,
		VIEW_YOUR_PROFILE;
	}

	public PlayerAction(String jsonString) throws JSONException {
		super(jsonString);
	}

	public PlayerAction(Trigger trigger) throws JSONException {
	    this(null, trigger);
	}

	public PlayerAction(String playerActionUuid, Trigger trigger) throws JSONException {
	    super();
		// A null or empty uuid gets a random UUID, so every action carries one.
		this.put("uuid", TextUtils.isEmpty(playerActionUuid) ? UUID.randomUUID().toString() : playerActionUuid);
		this.put("trigger_name", trigger.getName());
		this.put("triggered_at", trigger.getDate());
	}

	public static class Trigger {

		private TriggerName name;
		private String date;

		/**
		 * initDate runs first, so the timestamp is the moment of construction; calling initDate
		 * again later refreshes it.
		 */
		public Trigger(TriggerName name) {
			initDate();
			this.name = name;
		}

		public void initDate() {
			Calendar calendar = this.getCalendar();
			// The Z is literal text; setting the formatter to GMT on the next line makes the
			// literal match the actual offset.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.date = fmt.format(calendar.getTime());
		}

		public String getDate() {
			return date;
		}

		public String getName() {
			return name.name();
		}

		/**
		 * Subclasses may override this to supply another time; initDate reads the calendar only
		 * through it.
		 */
		protected Calendar getCalendar() {
			return Calendar.getInstance();
		}

	}
}
