package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.UUID;

/**
 * Values the app sends with every hub request: the user agent and a per-install device id.
 */
public class WebServiceClientHelper {
    private static final String TAG = WebServiceClientHelper.class.getSimpleName();
    private static final String PREFS = "web_service_client";
    private static final String UDID_KEY = "device_udid";

    private static WebServiceClientHelper instance;

    public static synchronized WebServiceClientHelper getInstance() {
        if (instance == null) {
            instance = new WebServiceClientHelper();
        }
        return instance;
    }

    /** e.g. "com.example.app/1.2 (Android 15; Pixel)". */
    public String userAgent() {
        Context context = ApplicationDelegate.getContext();
        String version = "0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version
        }
        return String.format("%s/%s (Android %s; %s)", context.getPackageName(), version,
                Build.VERSION.RELEASE, Build.MODEL);
    }

    /** A random id created on first use and kept in the app's preferences. */
    public synchronized String getDeviceUdid() {
        SharedPreferences prefs = ApplicationDelegate.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String udid = prefs.getString(UDID_KEY, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString(UDID_KEY, udid).apply();
        }
        return udid;
    }
}
