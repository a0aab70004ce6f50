/*
 * Turns VIEW intents with the cc scheme into in-app navigation for one event, and builds such cc
 * links from nx links. onReceive checks that the first path segment matches this app's application
 * oid, converts the link with globalUrlToNxUrl, and passes the event oid and nx link to the shared
 * Navigator. generateGlobalNavigationUri does the reverse mapping, so a link it builds leads back
 * through onReceive to the same nx target.
 */
package com.pelnenix.bearing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;

import java.util.List;

/**
 * Opens guide to an event & links from other events.
 *
 * cc://[online_event_guide]/[application_oid]/[event_oid]/navigator?module=speaker
 *
 */
public class GlobalNavigationReceiver extends BroadcastReceiver {
    private static final String TAG = GlobalNavigationReceiver.class.getSimpleName();

    /** @see BroadcastReceiver */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && "cc".equals(intent.getScheme())) {

            CCLogger.log(TAG, "onReceive",  "opening nx url " + intent.getDataString() );

            Uri uri = Uri.parse(intent.getDataString());
            List<String> path = uri.getPathSegments();
            String appOid = path.get(0);

            // Links for other application oids do nothing.
            if (context.getString(R.string.cc_application_oid).equals(appOid)) {
                String eventOid = path.get(1);
                String nxUrl = globalUrlToNxUrl(uri);

                Navigator navigator = Navigator.getInstance();
                navigator.openEventUrl(eventOid, nxUrl, ApplicationDelegate.getContext());
            }
        }
    }

    /**
     * ex.
     *  global:
     *      cc://[online_event_guide]/[application_oid]/[event_oid]/navigator?module=speaker&parameter=17
     *
     *  to nx:
     *      nx://navigator?module=speaker&parameter=17
     */
    private String globalUrlToNxUrl(Uri uri) {
        String nxUrl = null;

        if (uri.getPathSegments().size() >= 3) {
            Uri.Builder nxUri = new Uri.Builder();
            nxUri.scheme("nx");
            // The final path segment becomes the nx authority. Each query key carries over only
            // one value, because getQueryParameter returns just the first value of a repeated key.
            nxUri.authority(uri.getLastPathSegment());
            for (String key : uri.getQueryParameterNames()) {
                nxUri.appendQueryParameter(key, uri.getQueryParameter(key));
            }
            nxUrl = nxUri.build().toString();
        }
        return nxUrl;
    }

    static public Uri generateGlobalNavigationUri(Uri uri, String eventOid) {
        Uri.Builder builder = new Uri.Builder()
            .scheme("cc")
            .authority(ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide))
            .appendPath(ApplicationDelegate.getContext().getString(R.string.cc_application_oid))
            .appendPath(eventOid);

        if (uri != null) {
            builder.appendPath(uri.getAuthority());

            for (String key: uri.getQueryParameterNames()) {
                builder.appendQueryParameter(key, uri.getQueryParameter(key));
            }
        }

        return builder.build();
    }

}
