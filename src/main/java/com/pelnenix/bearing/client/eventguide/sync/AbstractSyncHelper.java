package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared by the sync helpers: the sync dates kept as event settings, and the server time of the
 * last response.
 */
public abstract class AbstractSyncHelper {

    /** Sync dates are stored in UTC in the database's date format. */
    private static final String SYNC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private Date lastResponseDate;

    /**
     * The date stored under the event setting name, or null when there is none.
     */
    public static Date fetchSyncEventSetting(String settingName) {
        String value = EventSetting.settingValueForName(settingName);
        return value == null || value.length() == 0 ? null : SyncDateHelper.getDate(value, null);
    }

    /**
     * Stores the date under the event setting name; a null date stores nothing.
     */
    public static void persistSyncEventSetting(String settingName, Date date) {
        persistSyncEventSetting(settingName, date, false);
    }

    /** Like persistSyncEventSetting; userSetting keeps it across a big sync (see EventSetting). */
    public static void persistSyncEventSetting(String settingName, Date date, boolean userSetting) {
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            EventSetting.saveSettingValueForName(format.format(date), settingName, userSetting);
        }
    }

    /**
     * Blocking GET of a hub URL, for sync threads. Returns the parsed JSON body (JSONObject or
     * JSONArray), or null for an empty body.
     *
     * @throws SyncException when the hub answers with an error or cannot be reached
     */
    public static Object synchronousGetJSON(String url) throws SyncException {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        if (result == null) {
            throw new SyncException("no synchronous client for " + url);
        }
        if (result.getError() != null) {
            throw new SyncException(result.getError());
        }
        return result.getResult() != null ? result.getResult().getObject() : null;
    }

    /** The server time (Date header) of the last successful response, or null. */
    public Date getLastResponseDate() {
        return lastResponseDate;
    }

    public void setLastResponseDate(Date lastResponseDate) {
        this.lastResponseDate = lastResponseDate;
    }
}
