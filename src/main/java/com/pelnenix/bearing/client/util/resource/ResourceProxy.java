package com.pelnenix.bearing.client.util.resource;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.IThemeable;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Resources of an event screen: colours and images named in the selected event's theme
 * replace the app's own. A colour resource is themed when the theme's "colors" object has an
 * entry under the resource's name, as {"value": "#RRGGBB"} (or the colour string itself). A
 * keyed image comes from the theme's "images" entry for the key (see ThemedLoadable), else from
 * the app drawable of that name. For the APP context nothing is themed.
 */
public class ResourceProxy extends Resources implements Closeable {
    private static final String TAG = ResourceProxy.class.getSimpleName();

    private final DBContext.DBContextType contextType;
    private final Map<String, Drawable> themedImages = new HashMap<>();

    @SuppressWarnings("deprecation")
    public ResourceProxy(Resources base, DBContext.DBContextType contextType) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.contextType = contextType;
        // This constructor leaves the class loader that inflates framework drawables (a
        // ProgressBar's, say) at the system loader; take the base Resources' one instead.
        try {
            java.lang.reflect.Field loader = Resources.class.getDeclaredField("mClassLoader");
            loader.setAccessible(true);
            loader.set(this, base.getClass().getClassLoader());
        } catch (Exception e) {
            CCLogger.warn(TAG, "ResourceProxy", "class loader left as is: " + e);
        }
    }

    public DBContext.DBContextType getContextType() {
        return contextType;
    }

    @Override
    public int getColor(int id, Resources.Theme theme) throws NotFoundException {
        Integer themed = getThemedColor(id);
        return themed != null ? themed : super.getColor(id, theme);
    }

    /**
     * The image for the key: the theme's image when its copy is on the device (else it is
     * requested, and themeable views refresh when it arrives), or the app drawable named key, or
     * null.
     */
    public Drawable getDrawable(String key, IThemeable themeable) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (contextType == DBContext.DBContextType.EVENT) {
            JSONObject images = themeSection("images");
            JSONObject imageJson = images == null ? null : images.optJSONObject(key);
            if (imageJson != null) {
                synchronized (themedImages) {
                    Drawable cached = themedImages.get(key);
                    if (cached != null) {
                        return cached.getConstantState().newDrawable(this);
                    }
                }
                ThemedLoadable loadable = new ThemedLoadable(imageJson);
                if (loadable.exists()) {
                    BitmapDrawable drawable = new BitmapDrawable(this, loadable.getAbsolutePath());
                    if (drawable.getBitmap() != null) {
                        synchronized (themedImages) {
                            themedImages.put(key, drawable);
                        }
                        return drawable;
                    }
                } else {
                    ImageRequestManager.getInstance().requestImage(loadable);
                }
            }
        }
        int id = getIdentifier(key, "drawable", ApplicationDelegate.getContext().getPackageName());
        if (id == 0) {
            CCLogger.warn(TAG, "getDrawable", "no image for key " + key + " (" + themeable + ")");
            return null;
        }
        return getDrawable(id);
    }

    /** Drops the decoded theme images. */
    @Override
    public void close() {
        synchronized (themedImages) {
            themedImages.clear();
        }
    }

    private Integer getThemedColor(int id) {
        if (contextType != DBContext.DBContextType.EVENT) {
            return null;
        }
        JSONObject colors = themeSection("colors");
        if (colors == null) {
            return null;
        }
        String name;
        try {
            name = getResourceEntryName(id);
        } catch (NotFoundException e) {
            return null;
        }
        Object entry = colors.opt(name);
        String value = entry instanceof JSONObject ? ((JSONObject) entry).optString("value", null)
                : entry instanceof String ? (String) entry : null;
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "getThemedColor", "bad colour " + value + " for " + name);
            return null;
        }
    }

    private static JSONObject themeSection(String section) {
        JSONObject json = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
        JSONObject theme = json == null ? null : json.optJSONObject("theme");
        return theme == null ? null : theme.optJSONObject(section);
    }
}
