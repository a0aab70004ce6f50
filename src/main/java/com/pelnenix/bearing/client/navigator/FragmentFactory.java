package com.pelnenix.bearing.client.navigator;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.fragment.PersonDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.util.CCLogger;

/**
 * This class encapsulates the creation of fragments.
 * Hides the implementation details of creating fragment instances with url strings.
 */
public abstract class FragmentFactory {
    private static final String TAG = FragmentFactory.class.getSimpleName();

    /**
     * Returns null when no case matches or reflective creation throws; the failure is logged.
     * newInstance requires an accessible no-argument constructor.
     */
    public static Fragment from(String urlString, Bundle bundle) {
        Class<? extends Fragment> theFragmentClass = UrlMap.getInstance().fragmentForUrl(urlString);
        Fragment fragment = null;

        try {
            // The detail checks run before the UrlMap class. With the feature on, a detail URL
            // whose tableName is "activities" therefore yields SessionDetailFragment, whatever
            // UrlMap maps it to.
            if (isSessionDetailUrl(urlString, bundle)) {
                fragment = new SessionDetailFragment();
            } else if (isPersonDetailUrl(urlString, bundle)) {
                fragment = new PersonDetailFragment();
            } else if(theFragmentClass != null) {
                fragment = theFragmentClass.newInstance();
            }
            if (fragment != null) {
                fragment.setArguments(bundle);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            CCLogger.warn(TAG, "openUrl: encountered exception while instantiating fragment. " + e.getMessage());
        }

        return fragment;
    }

    private static boolean isSessionDetailUrl(String urlString, Bundle bundle) {
        boolean isDetailUrl = false;
        if (!TextUtils.isEmpty(urlString) && NavigationType.isNXUrl(urlString)) {
            if (ApplicationSettings.isFeatureEnabled("session_detail_refresh")) {
                Uri uri = Uri.parse(urlString);
                String hostName = uri.getHost();
                Uri detailPageUri = Uri.parse("nx://detail");
                if (detailPageUri.getHost().equals(hostName)) {
                    if (null != bundle) {
                        isDetailUrl = "activities".equals(bundle.getString("tableName"));
                    }
                }
            }
        }
        return isDetailUrl;
    }

    /**
     * Same test as isSessionDetailUrl, but gated by person_detail_refresh and matching tableName
     * "people".
     */
    private static boolean isPersonDetailUrl(String urlString, Bundle bundle) {
        boolean isDetailUrl = false;
        if (!TextUtils.isEmpty(urlString) && NavigationType.isNXUrl(urlString)) {
            if (ApplicationSettings.isFeatureEnabled("person_detail_refresh")) {
                Uri uri = Uri.parse(urlString);
                String hostName = uri.getHost();
                Uri detailPageUri = Uri.parse("nx://detail");
                if (detailPageUri.getHost().equals(hostName)) {
                    if (null != bundle) {
                        isDetailUrl = "people".equals(bundle.getString("tableName"));
                    }
                }
            }
        }
        return isDetailUrl;
    }


    /**
     * Returns urlString unchanged when the bundle is null, the table name or oid cannot be found,
     * or the user is allowed to view the entity.
     */
    public static String checkRestrictedContent(String urlString, Bundle bundle) {
                    //validate target contents are not group restricted.
            if (null != bundle) {
                String entityTableName = bundle.getString("tableName");
                String entityOid = bundle.getString("oid");

                // Without an oid, the locationOids value is looked up as one location oid. The
                // location's map oid is then checked against the bundle's table name.
                if (entityOid == null) {
                    String locationOid = bundle.getString("locationOids");

                    if(locationOid != null) {
                        Location location = Location.findFirstByOid(Location.class, locationOid);

                        if(location != null) {
                            entityOid = location.getMapOid();
                        } else {
                            entityOid = null;
                        }
                    }
                }

                if (null != entityTableName && null != entityOid) {
                    if (!GroupRestriction.isUserAllowedToViewEntity(entityTableName, entityOid)) {
                        CCLogger.warn(TAG, "openFragmentOrActivity: ", "group restriction forbids this navigation. url=" + urlString);
                        return "nx://restrictedContent";
                    }
                }
            }

            return urlString;
    }
}
