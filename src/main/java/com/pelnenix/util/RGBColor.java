package com.pelnenix.util;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public final class RGBColor {

    private static final String TAG = RGBColor.class.getSimpleName();

    private RGBColor() {
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB", "RRGGBB" or a colour name; an unparsable or empty value gives
     * transparent.
     */
    public static int colorFromString(String value) {
        if (value == null || value.trim().length() == 0) {
            return Color.TRANSPARENT;
        }
        String color = value.trim();
        if (!color.startsWith("#") && color.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            color = "#" + color;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "colorFromString", "unknown colour " + value);
            return Color.TRANSPARENT;
        }
    }

    /** The colour with each channel reduced by 20%, alpha kept. */
    public static int darken(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * 0.8f),
                (int) (Color.green(color) * 0.8f),
                (int) (Color.blue(color) * 0.8f));
    }

    /** True when the colour's perceived brightness is below the middle. */
    public static boolean isDark(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }
}
