package com.pelnenix.bearing.client.user;

import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users' badge data kept on the device, keyed by user ident, in the app setting
 * "my_badge_cache".
 */
public class MyBadgeCache {
    private static final String TAG = MyBadgeCache.class.getSimpleName();
    private static final String SETTING_NAME = "my_badge_cache";

    private JSONObject badges;

    public MyBadgeCache() {
        String stored = AppSetting.settingValueForName(SETTING_NAME);
        try {
            badges = (stored == null || stored.length() == 0) ? new JSONObject() : JSONObjectInstrumentation.init(stored);
        } catch (JSONException e) {
            CCLogger.error(TAG, "MyBadgeCache", "unreadable badge cache, starting empty", e);
            badges = new JSONObject();
        }
    }

    /** Drops the badge of the given user; a null user removes nothing. */
    public MyBadgeCache remove(String userIdent) {
        if (userIdent != null) {
            badges.remove(userIdent);
        }
        return this;
    }

    public void save() {
        AppSetting.saveSettingValueForName(JSONObjectInstrumentation.toString(badges), SETTING_NAME);
    }
}
