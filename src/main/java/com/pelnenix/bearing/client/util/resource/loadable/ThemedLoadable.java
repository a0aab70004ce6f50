package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import org.json.JSONObject;

/**
 * An image of the event theme, from one entry of the theme's "images" object:
 * {"url": "...", "custom": true|false, "tintable": true|false}. Theme images live in the app's
 * theme graphics folder (FileManager.getAppAbsoluteStoragePath()/assets/<bucket folder>), where the
 * theme graphics archives unpack: the local path is the URL's path from "theme-assets_crowdc" on,
 * without the server bucket folder, e.g. ".../theme-assets_crowdc/blue/android_mdpi/bg.png" gives
 * "theme-assets_crowdc/blue/bg.png".
 */
public class ThemedLoadable extends ListLoadable {

    static final String THEME_ASSETS_MARKER = "theme-assets_crowdc";

    public ThemedLoadable(JSONObject json) {
        super(themePath(json.optString("url", null)), json.optString("url", null), DBContext.DBContextType.APP, false);
        setIcon(json.optBoolean("tintable", false));
    }

    @Override
    protected String getBaseFolder() {
        return FileManager.getAppAbsoluteStoragePath() + "/assets/" + BucketUtil.getResourceBucketDir();
    }

    static String themePath(String url) {
        String path = pathFromUrl(url);
        if (path == null) {
            return null;
        }
        int start = path.indexOf(THEME_ASSETS_MARKER);
        if (start > 0) {
            path = path.substring(start);
        }
        return path.replace(BucketUtil.getServerAssetPostfix() + "/", "");
    }
}
