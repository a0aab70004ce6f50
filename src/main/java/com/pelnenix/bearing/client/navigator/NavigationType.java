package com.pelnenix.bearing.client.navigator;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.Locale;

/**
 * The kind of target a url names, which decides how the Navigator opens it.
 */
public enum NavigationType {
    FRAGMENT,
    ACTIVITY,
    WEB,
    EMAIL,
    TEL,
    PDF,
    SURVEY,
    MAP_DETAIL,
    IMAGE_MAP_DETAIL,
    INVALID;

    private static final String NX_SCHEME = "nx://";

    /**
     * Classifies a url. Mail, phone, web and pdf urls are told apart by their scheme; nx urls by
     * their host: "survey", map and location detail pages, then the fragments and controllers of
     * the UrlMap. Anything else is INVALID.
     */
    public static NavigationType typeForUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return INVALID;
        }
        String trimmed = url.trim();
        String lower = trimmed.toLowerCase(Locale.US);

        if (lower.startsWith("mailto:")) {
            return EMAIL;
        }
        if (lower.startsWith("tel:")) {
            return TEL;
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            String path = Uri.parse(lower).getPath();
            return (path != null && path.endsWith(".pdf")) ? PDF : WEB;
        }
        if (!isNXUrl(trimmed)) {
            return INVALID;
        }

        Uri uri = Uri.parse(trimmed);
        String host = uri.getHost();
        if ("survey".equals(host)) {
            return SURVEY;
        }
        if ("detail".equals(host)) {
            String tableName = uri.getQueryParameter("tableName");
            if ("maps".equals(tableName)) {
                return MAP_DETAIL;
            }
            if ("locations".equals(tableName)) {
                // The Navigator rebuilds the map url from this location.
                String oid = uri.getQueryParameter("oid");
                Navigator.location = (oid == null) ? null : SyncObject.findFirstByOid(Location.class, oid);
                return IMAGE_MAP_DETAIL;
            }
        }

        UrlMap urlMap = UrlMap.getInstance();
        if (urlMap.isFragment(trimmed)) {
            return FRAGMENT;
        }
        if (urlMap.isController(trimmed)) {
            return ACTIVITY;
        }
        return INVALID;
    }

    public static boolean isNXUrl(String url) {
        return url != null && url.trim().toLowerCase(Locale.US).startsWith(NX_SCHEME);
    }

    /** Click urls (nx://click/shortName) need the network. */
    public static boolean isClickUrl(String url) {
        return isNXUrl(url) && "click".equals(Uri.parse(url.trim()).getHost());
    }

    /** True when both urls are nx urls with the same host, e.g. nx://mySchedule?x=1 and nx://mySchedule. */
    public static boolean isSameAuthorityUrl(String url, String otherUrl) {
        if (!isNXUrl(url) || !isNXUrl(otherUrl)) {
            return false;
        }
        String authority = Uri.parse(url.trim()).getAuthority();
        return authority != null && authority.equals(Uri.parse(otherUrl.trim()).getAuthority());
    }
}
