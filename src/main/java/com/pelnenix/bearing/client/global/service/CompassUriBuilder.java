package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * Builds hub URLs (from a {@link UrlType}) and nx:// URLs (from a string or an encoded path).
 *
 * The hub base URL is read in one place only, {@link #getBaseUrl()}: the system property
 * "hub.url" when set, else the string resource hub_base_url. Hub paths ({event} is the selected
 * event's oid; "since" is DateUtility.formatDatetimeForRESTURL of the given date):
 *
 *   V3_EVENT_FETCH_URL                    GET    /v3/events                      directory {"events":[...]}
 *                                         GET    /v3/events/{oid}                one event {"event":{...}}
 *                                                (query: timeframe, since, preview, access_token)
 *                                         POST   /v3/events/{oid}/registrations  device holds the event
 *                                         DELETE /v3/events/{oid}/registrations/{udid}
 *   V3_EVENT_THEME                        GET    /v3/events/{event}/theme
 *   V3_SYNC_AGGREGATE (date)              GET    /v3/sync/{event}/aggregate?since=..&schema_version=..
 *   V3_SYNC_DELETED (table, date)         GET    /v3/sync/{event}/deletions/{table}?since=..
 *   V3_SYNC_NEW_UPDATED (table, date)     GET    /v3/sync/{event}/changes/{table}?since=..
 *   V3_USER_AVATAR_URL                    POST   /v3/user/avatar?access_token=..  (multipart)
 *   V3_PHOTO_UPLOAD_URL                   POST   /v3/events/{event}/photos       (reserve)
 *                                         PUT    /v3/events/{event}/photos/{oid} (finalize)
 *   V3_CONTACT_SHARING_SHARE_CONTACT_URL  POST   /v3/events/{event}/contacts/share/{contactId}
 *   V3_CONTACT_SHARING_ACCEPT_URL         PUT    /v3/events/{event}/contacts/accept/{oid}?access_token=..
 *   V3_CONTACT_SHARING_IGNORE_URL         PUT    /v3/events/{event}/contacts/ignore/{oid}
 *   V3_SIGN_IN_URL                        POST   /v3/sessions                    sign in
 *   V3_USER_URL                           GET    /v3/user?access_token=..        the signed-in user
 *                                         POST   /v3/user/confirmation           email confirmation link
 *
 * An event-scoped type built with no selected event gives an empty string.
 */
public class CompassUriBuilder {
    private static final String TAG = CompassUriBuilder.class.getSimpleName();

    public static final String HUB_URL_PROPERTY = "hub.url";

    public enum UrlType {
        V3_EVENT_FETCH_URL("v3/events", false),
        V3_EVENT_THEME("v3/events/%s/theme", true),
        V3_SYNC_AGGREGATE("v3/sync/%s/aggregate", true),
        V3_SYNC_DELETED("v3/sync/%s/deletions", true),
        V3_SYNC_NEW_UPDATED("v3/sync/%s/changes", true),
        V3_USER_AVATAR_URL("v3/user/avatar", false),
        V3_PHOTO_UPLOAD_URL("v3/events/%s/photos", true),
        V3_CONTACT_SHARING_SHARE_CONTACT_URL("v3/events/%s/contacts/share", true),
        V3_CONTACT_SHARING_ACCEPT_URL("v3/events/%s/contacts/accept", true),
        V3_CONTACT_SHARING_IGNORE_URL("v3/events/%s/contacts/ignore", true),
        V3_SIGN_IN_URL("v3/sessions", false),
        V3_USER_URL("v3/user", false);

        private final String path;
        private final boolean eventScoped;

        UrlType(String path, boolean eventScoped) {
            this.path = path;
            this.eventScoped = eventScoped;
        }
    }

    private final Uri.Builder builder;
    private boolean empty;

    /** An empty builder, for nx URLs set through encodedPath. */
    public CompassUriBuilder() {
        builder = new Uri.Builder();
    }

    /** Starts from an existing URL, e.g. "nx://gallery". */
    public CompassUriBuilder(String url) {
        builder = Uri.parse(url).buildUpon();
    }

    /**
     * Starts from a hub path. For the sync types the arguments are the table name (deletions and
     * changes) and the date of the last sync, which becomes the "since" parameter.
     */
    public CompassUriBuilder(UrlType type, Object... args) {
        builder = Uri.parse(getBaseUrl()).buildUpon();
        String path = type.path;
        if (type.eventScoped) {
            Event event = Event.getSelectedEvent();
            if (event == null || TextUtils.isEmpty(event.getOid())) {
                empty = true;
                return;
            }
            path = String.format(path, event.getOid());
        }
        for (String segment : path.split("/")) {
            builder.appendPath(segment);
        }
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Date) {
                    builder.appendQueryParameter("since", DateUtility.formatDatetimeForRESTURL((Date) arg));
                } else if (arg != null) {
                    builder.appendPath(arg.toString());
                }
            }
        }
    }

    /** The hub base URL: the system property hub.url, else R.string.hub_base_url. */
    public static String getBaseUrl() {
        String url = System.getProperty(HUB_URL_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            url = ApplicationDelegate.getContext().getString(R.string.hub_base_url);
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Host (authority) of the online event guide, used for links in exported notes. */
    public static String getOnlineEventGuideBaseUrl() {
        return ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide);
    }

    public CompassUriBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    public CompassUriBuilder appendEncodedPath(String segment) {
        builder.appendEncodedPath(segment);
        return this;
    }

    public CompassUriBuilder encodedPath(String path) {
        builder.encodedPath(path);
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    /** Adds the signed-in user's access token as the access_token parameter, if there is one. */
    public CompassUriBuilder appendAccessToken() {
        String token = User.getInstance().getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            builder.appendQueryParameter("access_token", token);
        }
        return this;
    }

    public Uri build() {
        return empty ? Uri.EMPTY : builder.build();
    }

    @Override
    public String toString() {
        return empty ? "" : builder.build().toString();
    }
}
