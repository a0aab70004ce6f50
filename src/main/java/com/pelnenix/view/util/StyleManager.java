package com.pelnenix.view.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.util.CCLogger;
import com.pelnenix.view.IThemeable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads the style attributes of themeable views and applies them. Colours and images are read
 * through the view's Resources, so an event's ResourceProxy gives the event's themed values.
 * Every themeable set up here is refreshed when the theme changes ("com.pelnenix.themeUpdated").
 */
public class StyleManager {
    private static final String TAG = StyleManager.class.getSimpleName();

    public static final String ACTION_THEME_UPDATED = "com.pelnenix.themeUpdated";

    /** Live themeables; weak keys so views can be collected. */
    private static final Map<IThemeable, Boolean> themeables =
            Collections.synchronizedMap(new WeakHashMap<IThemeable, Boolean>());
    private static BroadcastReceiver themeReceiver;

    /**
     * Reads the attributes named in styleIndices (styleable index -> StyleConstants key) and
     * returns the resource id found for each key that is set. The typed array is recycled.
     */
    public static SparseArray<Integer> initializeStyle(Context context, TypedArray typedArray, IThemeable themeable,
                                                       SparseArray<Integer> styleIndices) {
        SparseArray<Integer> values = new SparseArray<>();
        for (int i = 0; i < styleIndices.size(); i++) {
            int index = styleIndices.keyAt(i);
            if (typedArray.hasValue(index)) {
                int resId = typedArray.getResourceId(index, 0);
                if (resId != 0) {
                    values.put(styleIndices.valueAt(i), resId);
                }
            }
        }
        typedArray.recycle();
        register(context, themeable);
        return values;
    }

    /** Applies the stored style values (resource ids by StyleConstants key) to the themeable. */
    public static void loadTheme(IThemeable themeable, SparseArray<Integer> styleValues) {
        if (themeable == null || styleValues == null || !(themeable instanceof View)) {
            return;
        }
        View view = (View) themeable;
        Resources resources = view.getResources();
        try {
            Integer image = styleValues.get(StyleConstants.IMAGE_KEY);
            if (image != null) {
                themeable.setThemedImage(resources.getDrawable(image));
            }
            Integer background = styleValues.get(StyleConstants.BACKGROUND);
            if (background != null) {
                view.setBackgroundColor(resources.getColor(background));
            }
            Integer textColor = styleValues.get(StyleConstants.TEXT_COLOR);
            if (textColor != null && view instanceof TextView) {
                ((TextView) view).setTextColor(resources.getColor(textColor));
            }
        } catch (Resources.NotFoundException e) {
            CCLogger.warn(TAG, "loadTheme", "style resource not found: " + e.getMessage());
        }
    }

    /** The colour with its alpha multiplied by alpha (0..1); e.g. 0.7 on opaque white gives 0xB2FFFFFF. */
    public static int applyAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        a = Math.max(0, Math.min(255, a));
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Keeps the themeable for theme refreshes; registers the theme receiver once. */
    public static void register(Context context, IThemeable themeable) {
        if (themeable != null) {
            themeables.put(themeable, Boolean.TRUE);
        }
        synchronized (StyleManager.class) {
            if (themeReceiver == null && context != null) {
                themeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        refreshAll();
                    }
                };
                LocalBroadcastManager.getInstance(context.getApplicationContext())
                        .registerReceiver(themeReceiver, new IntentFilter(ACTION_THEME_UPDATED));
            }
        }
    }

    /** Calls refreshThemeValues on every live themeable, on the main thread. */
    static void refreshAll() {
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                List<IThemeable> live;
                synchronized (themeables) {
                    live = new ArrayList<>(themeables.keySet());
                }
                for (IThemeable themeable : live) {
                    if (themeable != null) {
                        themeable.refreshThemeValues();
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refresh.run();
        } else {
            new Handler(Looper.getMainLooper()).post(refresh);
        }
    }
}
