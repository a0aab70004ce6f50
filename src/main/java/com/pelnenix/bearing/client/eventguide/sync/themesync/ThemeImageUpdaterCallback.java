package com.pelnenix.bearing.client.eventguide.sync.themesync;

import org.json.JSONObject;

/**
 * Told by ThemeImageUpdater which theme images to fetch and which to drop. Each JSONObject is one
 * entry of the theme's "images" object.
 */
public interface ThemeImageUpdaterCallback {

    void enqueueImage(JSONObject json);

    void removeImage(JSONObject json);
}
