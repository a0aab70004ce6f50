/*
 * Holds debug overrides for a fixed list of feature names, stored in a SharedPreferences file for
 * each application. The static initializer loads every flag, using the resource-configured value
 * as its default, and loads the master overrideFlags switch. ApplicationSettings reads
 * isOverridable and isOverriddenFeatureEnabled. The setters change values only in memory until
 * save writes them back.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugApplicationSettings {

    /**
     * Values that overrideFeatureFlag sets for names outside debugFeatureNames are never saved and
     * never take effect, because isOverridable rejects those names.
     */
    private static HashMap<String, Boolean> debugFlags = new HashMap<String, Boolean>();

    private static Boolean overrideFlags;
    public static List<String> debugFeatureNames = new ArrayList<String>();

    public static final SharedPreferences SHARED_PREFERENCES;

    static {
        debugFeatureNames.add("updated_schedule_format");
        debugFeatureNames.add("custom_attendee_fields");
        debugFeatureNames.add("login_update");
        debugFeatureNames.add("entity_nicknames");
        debugFeatureNames.add("infinite_attendee_list");
        debugFeatureNames.add("lead_retrieval_updates");
        debugFeatureNames.add("session_detail_refresh");
        debugFeatureNames.add("game");
        debugFeatureNames.add("diagnostic_tool");
        debugFeatureNames.add("login_inactivity_timeout");
        debugFeatureNames.add("person_detail_refresh");
        debugFeatureNames.add("live_qa");

        // Runs on the first use of the class, so ApplicationDelegate's context must already be
        // available. The flag loop below reads from these preferences.
        SHARED_PREFERENCES = getSharedPrefs();

        for (String feature : debugFeatureNames) {
            // A feature that was never saved takes its configured value, so switching overrides on
            // without editing any flag changes nothing.
            debugFlags.put(feature, SHARED_PREFERENCES.getBoolean(feature,
                    ApplicationSettings.isConfiguredFeatureEnabled(feature)));
        }

        overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
    }

    public static void setOverrideFlags(boolean flag) {
        overrideFlags = flag;
    }
    public static boolean getOverrideFlags() {
        return overrideFlags;
    }

    public static boolean isOverridable(String flagName) {
        return overrideFlags && debugFeatureNames.contains(flagName);
    }

    public static void overrideFeatureFlag(String flagName, boolean flagValue) {
        debugFlags.put(flagName, flagValue);
    }

    public static boolean isOverriddenFeatureEnabled(String flagName) {
        Boolean flagValue = debugFlags.get(flagName);
        return flagValue == null ? false : flagValue.booleanValue();
    }

    private static SharedPreferences getSharedPrefs() {
        // The file name includes the application oid, so each application keeps its own overrides.
        String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        return ApplicationDelegate.getContext().getSharedPreferences(
                String.format("pelnenix_app_preferences_%s", appOid),
                Context.MODE_PRIVATE);
    }

    public static void save() {
        SharedPreferences.Editor sp = DebugApplicationSettings.SHARED_PREFERENCES.edit();
        sp.putBoolean("overrideFlags", overrideFlags);
        for (String feature : debugFeatureNames) {
            sp.putBoolean(feature, isOverriddenFeatureEnabled(feature));
        }
        // apply writes in the background, but the values in memory are already current.
        sp.apply();
    }


}
