package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * An entry of the event's home screen and drawer (table launch_items): its title, icon key, the
 * nx:// url it opens, an optional outside app url, and whether it is locked content.
 */
@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject implements INavigable {

    public LaunchItem() {
        super();
    }

    public LaunchItem(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LaunchItem> CREATOR = new Parcelable.Creator<LaunchItem>() {
        @Override
        public LaunchItem createFromParcel(Parcel in) {
            return new LaunchItem(in);
        }

        @Override
        public LaunchItem[] newArray(int size) {
            return new LaunchItem[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("display_name", String.class);
        toReturn.put("url", String.class);
        toReturn.put("app_url", String.class);
        toReturn.put("icon_name", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("launch_group", String.class);
        toReturn.put("is_locked", Boolean.class);
        toReturn.put("is_hidden", Boolean.class);
        toReturn.put("sort_order", Integer.class);
        return toReturn;
    }

    /** The title shown; the name when no display name is set. */
    public String getDisplayName() {
        String displayName = getAsString("display_name");
        return TextUtils.isEmpty(displayName) ? getAsString("name") : displayName;
    }

    @Override
    public String getUrl() {
        return getAsString("url");
    }

    public String getAppUrl() {
        return getAsString("app_url");
    }

    /** Key of the icon: a theme image key or the name of an app drawable (without "ic_"). */
    public String getIconName() {
        return getAsString("icon_name");
    }

    public boolean isLocked() {
        return getAsBoolean("is_locked");
    }

    /**
     * The icon for a key: the event theme's image of that key, else the app drawable altKey, else
     * the app drawable key, else the generic event guide icon; null without a key. Drawables are
     * icons that take the theme tint.
     */
    public static ILoadable getLoadable(String key, String altKey, Resources resources) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        JSONObject themeJson = Theme.getThemeAsJson();
        JSONObject theme = (themeJson == null) ? null : themeJson.optJSONObject("theme");
        JSONObject images = (theme == null) ? null : theme.optJSONObject("images");
        JSONObject image = (images == null) ? null : images.optJSONObject(key);
        if (image != null && image.optString("url", null) != null) {
            return new ThemedLoadable(image);
        }

        String packageName = ApplicationDelegate.getContext().getPackageName();
        int id = (altKey == null) ? 0 : resources.getIdentifier(altKey, "drawable", packageName);
        if (id == 0) {
            id = resources.getIdentifier(key, "drawable", packageName);
        }
        if (id == 0) {
            // An icon the app does not have shows the generic event guide icon.
            id = com.pelnenix.bearing.R.drawable.ic_extra_eventguide;
        }
        ResLoadable loadable = new ResLoadable(id);
        loadable.setIcon(true);
        return loadable;
    }
}
