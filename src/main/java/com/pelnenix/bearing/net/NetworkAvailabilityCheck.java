/*
 * Asks the connectivity service for the active network and reports true only when one exists and
 * is connected.
 */
package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Tells whether the device currently has a connected network.
 */
public class NetworkAvailabilityCheck {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationDelegate.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
