/*
 * Builds a flat JSONArray of list rows for an event navigation list, mixing String section headers
 * with JSONObject items that carry a title, an icon (resource id or image name) and an "nxurl"
 * link. loadWithMore fills the array in an order chosen by the "side_nav" feature flag and tablet
 * mode: an optional home header, the built-in personal items from initEventExtras, and launch
 * items from LaunchButtonDataSource via initEventGuide. Callers tell headers from rows by type,
 * since getHeaderStringForPosition returns only String entries. Titles come from string resources
 * when a Context was given, otherwise from fixed English fallbacks, and isMyItem compares against
 * those same titles.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasModel extends Model<JSONArray> implements ISectionedModel {
    private static final String TAG = EventExtrasModel.class.getSimpleName();
    private Resources resources;
    private String eventExtrasSection;
    private String eventGuideSection;
    private boolean isTablet = false;
	/**
	 * Keyed by launch item oid and refilled by each initEventGuide run; ConcurrentHashMap rejects
	 * null keys, so a LaunchItem with a null oid throws on put.
	 */
	private Map<String, LaunchItem> launchItemMap = new ConcurrentHashMap<>();
	/**
	 * Holds both String headers and JSONObject rows in display order; null until loaded or
	 * restored from savedData.
	 */
	private JSONArray data;
	/**
	 * Must be non-null for loadWithMore to build anything, which lets initEventExtras call event
	 * methods without further checks.
	 */
	Event event;

    public EventExtrasModel(Context context, boolean isTablet, JSONArray savedData) {
        super();
        this.isTablet = isTablet;
        if(context != null) {
            this.resources = context.getResources();
            this.eventGuideSection = resources.getString(R.string.cc_event_guide);
			if(ApplicationSettings.isFeatureEnabled("side_nav")){
				this.eventExtrasSection = resources.getString(R.string.cc_my_items);
			} else {
				this.eventExtrasSection = resources.getString(R.string.cc_event_extras);
			}
        }
        // Restored data is marked loaded so a later loadWithMore(false) keeps it instead of
        // rebuilding.
        if(savedData != null){
            data = savedData;
            this.setState(Model.ModelState.loaded);
        }

        event = ActiveEventHelper.getActiveEvent(context);
    }

	public void setEvent(Event e){
		event = e;
	}

    public JSONObject getHomeButtonItem(){
        if(event != null) {
            return buildListItem(event.getName(), R.drawable.house_icon, "nx://home");
        } else {
            String eventGuide = resources != null ? resources.getString(R.string.cc_event_guide) : "Event Guide";
            return EventExtrasModel.buildListItem(eventGuide, R.drawable.house_icon, "nx://home");
        }
    }

	public JSONArray getData(){
		return data;
	}

	@Override
	public int getCount(){
        // Counts header strings as well as item rows.
        return data != null ? data.length() : 0;
	}

	@Override
	public Object getItem(int i){

		// Returns either a String header or a JSONObject row; an out-of-range index makes
		// JSONArray.get throw, which is logged and yields null.
		if (data != null){
			try{
                return data.get(i);
			} catch (JSONException e){
				CCLogger.error(getClass(), "getData", "encountered exception " + e.getMessage());
			}
		}
		return null;
	}

    @Override
    public void loadWithMore(boolean more){
        // Only a loaded model asked for no more is left alone; any other call discards the current
        // array and rebuilds it from scratch.
        if(getState() == Model.ModelState.loaded && !more)
            return;

        // Without an event the previous array, possibly null, is kept as is.
        if(event == null){
            return;
        }

        data = new JSONArray();

		// Resulting order, for example: side nav on a phone gives "home_header", extras header,
		// extras rows, guide header, launch rows; without side nav a tablet gives guide header,
		// launch rows, extras header, extras rows, and a phone gives extras rows only, with no
		// header.
		if(ApplicationSettings.isFeatureEnabled("side_nav")){
			if(showHomeButton()){
				initHomeButton();
			}
			initEventExtras(true);
			initEventGuide();
		} else {
            if(isTablet) {
                initEventGuide();
            }
            initEventExtras(isTablet);
        }
    }

    /**
     * Only shown if we're in sidenav mode
     */
	private void initHomeButton(){
        // Being a String, this entry is reported by getHeaderStringForPosition like any section
        // title.
        data.put("home_header");
    }

    private void initEventGuide() {
        // Event Guide Extras
        LaunchButtonDataSource launchbuttonDataSource = new LaunchButtonDataSource();
        List<?> launchItems = launchbuttonDataSource.getLaunchItems();
		// Cleared first so oids from an earlier load no longer resolve through getLaunchItem.
		launchItemMap.clear();
        // The header depends on the raw list size, so it still appears if every entry is skipped
        // below for not being a LaunchItem.
        if(launchItems.size() > 0)
			data.put(eventGuideSection);
        for(Object object: launchItems){
			if(object instanceof LaunchItem){
				LaunchItem launchItem = (LaunchItem) object;
				launchItemMap.put(launchItem.getOid(), launchItem);
				JSONObject item = buildListItem(launchItem);
				data.put(item);
			}
        }
    }

    private void initEventExtras(boolean showHeader){
        //Event Extras

        if(showHeader){
            data.put(eventExtrasSection);
        }


        // Lead Scanning
        if(ApplicationSettings.isFeatureEnabled("lead_retrieval")
                && event != null
                && event.featureEnabled(Event.Feature.LEAD_SCANNING)
                && User.getInstance().isLeadGathererForSelectedEvent()){
            CompassUriBuilder uri = new CompassUriBuilder();
            uri.encodedPath("nx://leadsList");
            data.put(buildListItem(getLeadScanningTitle(), R.drawable.leadretrieval, uri.toString()));
        }

		if(!ApplicationSettings.isFeatureEnabled("side_nav")) {
			data.put(buildListItem(resources != null ? resources.getString(R.string.cc_event_guide) : "Event Guide",
                    R.drawable.ic_extra_eventguide, "nx://home"));
		}

		initActivityFeedItem();

		// My Schedule
		{
			CompassUriBuilder uri = new CompassUriBuilder();
			uri.encodedPath("nx://mySchedule");
			data.put(buildListItem(getMyScheduleTitle(), R.drawable.myschedule, uri.toString()));
		}

		// My Messages
		if(event.featureEnabled(Event.Feature.MESSAGING)) {
			CompassUriBuilder uri = new CompassUriBuilder();
			uri.encodedPath("nx://inbox");
			data.put(buildListItem(getMyMessagesTitle(), R.drawable.mymessages, uri.toString()));
		}

		// My Contacts
		{
			CompassUriBuilder uri = new CompassUriBuilder();
			uri.encodedPath("nx://contacts");
			// The displayed title is passed along as the list name for the contacts screen.
			uri.appendQueryParameter("listName",  getMyContactsTitle());
			uri.appendQueryParameter("contactsList", "acceptedContacts");
			data.put(buildListItem(getMyContactsTitle(), R.drawable.mycontacts, uri.toString()));
		}

		// Notes
		{
			CompassUriBuilder uri = new CompassUriBuilder();
			uri.encodedPath("nx://notes");
			uri.appendQueryParameter("listName", getMyNotesTitle());
			data.put(buildListItem(getMyNotesTitle(), R.drawable.mynotes, uri.toString()));
		}

		// My Badge
        if(ApplicationSettings.isFeatureEnabled("lead_retrieval")
                && event != null
                && event.featureEnabled(Event.Feature.LEAD_SCANNING)
				&& !ApplicationSettings.isFeatureEnabled("side_nav")){
            CompassUriBuilder uri = new CompassUriBuilder();
            uri.encodedPath("nx://myBadge");
            String myBadge = resources != null ? resources.getString(R.string.cc_my_badge) : "My Badge";
            uri.appendQueryParameter("listName", myBadge);
            data.put(buildListItem(myBadge,
                    R.drawable.ic_extra_mybadge, uri.toString()));
        }

        // Twitter
		String inboundTwitterQuery = SettingsHelper.settingValueForName("default_inbound_twitter_query", DBContext.DBContextType.EVENT);
		String inboundTwitterUser = SettingsHelper.settingValueForName("default_inbound_twitter_user", DBContext.DBContextType.EVENT);
        // Shown when either the Twitter query or the Twitter user setting is non-empty.
        if(!TextUtils.isEmpty(inboundTwitterQuery) || !TextUtils.isEmpty(inboundTwitterUser)){
            data.put(buildListItem(resources != null ? resources.getString(R.string.cc_twitter) : "Twitter", R.drawable.ic_extra_twitter, "nx://twitter"));
        }
    }

	private void initActivityFeedItem() {
		CompassUriBuilder uri = new CompassUriBuilder();
		uri.encodedPath("nx://eventCompass");
		data.put(buildListItem(getActivityFeedTitle(), R.drawable.activityfeed, uri.toString()));
	}

	@Override
	public boolean isEmpty(){
		return data == null || data.length() == 0;
	}

	/**
	 * Gets the name of the header for this pos
	 * @param i
	 * @return null if no header preceeds
	 */
	@Override
	public String getHeaderStringForPosition(int i){
		// Any String entry counts as a header, including "home_header"; rows and out-of-range
		// positions give null.
		Object object = getItem(i);
		String string = null;
		if (object instanceof String){
			string = (String) object;
		}
		return string;
	}

	public boolean showHomeButton(){
		// The home row is only added on phones.
		return !isTablet;
	}

	/**
	 * Launch rows carry image_name and launch_item=true instead of res_id;
	 * EventExtrasTabletAdapter reads both to load the icon by key. "nxurl" holds the builder
	 * object itself rather than its string, with an empty path when the item has no URL.
	 */
	JSONObject buildListItem(LaunchItem item){
		JSONObject listItem = new JSONObject();

        try{
            listItem.put("oid", item.getOid());
            listItem.put("title", item.getDisplayName());
            listItem.put("image_name", item.getIconName());
            listItem.put("launch_item", true);

            CompassUriBuilder uri = new CompassUriBuilder();
            if(item.getUrl() != null) {
                uri.encodedPath(item.getUrl());
            }
            listItem.put("nxurl", uri);
        }
        catch (JSONException e){
            CCLogger.error(getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
        }

        return listItem;
	}

	/**
	 * "nxurl" is left out when nxUrl is null or empty; if put throws, the partly filled object is
	 * still returned.
	 */
	public static JSONObject buildListItem(String title, int resId, String nxUrl){
		JSONObject object = null;
		try{
			object = new JSONObject();
			object.put("title", title);
			object.put("res_id", resId);

            if(!TextUtils.isEmpty(nxUrl)) {
				CompassUriBuilder nxUri = new CompassUriBuilder();
				nxUri.encodedPath(nxUrl);
                object.put("nxurl", nxUri.toString());
            }
		}catch (JSONException e) {
            CCLogger.error(TAG, "buildListItem", "encountered exception " + e.getMessage());
        }
		return object;
	}

	private String getLeadScanningTitle() {
		return resources != null ? resources.getString(R.string.cc_lead_scanning) : "Lead Scanning";
	}

	private String getMyScheduleTitle() {
		return resources != null ? resources.getString(R.string.cc_my_schedule) : "My Schedule";
	}

	private String getMyMessagesTitle() {
		return resources != null ? resources.getString(R.string.cc_messages) : "My Messages";
	}

	private String getMyContactsTitle() {
		return resources != null ? resources.getString(R.string.cc_contacts) : "My Contacts";
	}

	private String getMyNotesTitle() {
		return resources != null ? resources.getString(R.string.cc_notes) : "My Notes";
	}

	private String getActivityFeedTitle() {
		return resources != null ? resources.getString(R.string.cc_event_compass) : "Activity Feed";
	}

	// True if the title belongs to one of the built-in "my items" entries
	public boolean isMyItem(String title){
		return getLeadScanningTitle().equals(title) ||
			   getMyScheduleTitle().equals(title) ||
			   getMyMessagesTitle().equals(title) ||
			   getMyContactsTitle().equals(title) ||
			   getMyNotesTitle().equals(title) ||
			   getActivityFeedTitle().equals(title);
	}

	/**
	 * Returns null for an unknown oid or before initEventGuide has run.
	 */
	public LaunchItem getLaunchItem(String oid){
		return launchItemMap.get(oid);
	}
}
