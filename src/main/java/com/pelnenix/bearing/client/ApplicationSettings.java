/*
 * Decides whether a named feature is on. Screenshot mode forces the game feature off. Otherwise a
 * debug override is used when overriding is switched on for that name, and failing that the name
 * is looked up in the enabled_features string array resource.
 */
package com.pelnenix.bearing.client;

import android.content.Context;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

public class ApplicationSettings {

    static boolean isFeatureEnabled(String featureName, String[] featureSettings) {
        if (featureSettings == null) return false;
        // Each configured entry is trimmed and compared without case, so an entry " Game " enables
        // "game". A null or empty array enables nothing.
        for (String featureSetting : featureSettings) {
            if (featureSetting.trim().equalsIgnoreCase(featureName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConfiguredFeatureEnabled(String featureName) {
        Context context = ApplicationDelegate.getContext();
        String[] features = context.getResources().getStringArray(R.array.enabled_features);
        return isFeatureEnabled(featureName, features);
    }

    public static boolean isFeatureEnabled(String featureName) {
        if("game".equals(featureName) && PreferencesHelper.getIsScreenshotMode()) return false;

        return DebugApplicationSettings.isOverridable(featureName) ?
                DebugApplicationSettings.isOverriddenFeatureEnabled(featureName) :
                isConfiguredFeatureEnabled(featureName);
    }
}
