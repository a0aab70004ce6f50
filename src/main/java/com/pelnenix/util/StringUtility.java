package com.pelnenix.util;

import android.text.SpannableStringBuilder;

import java.io.File;

/**
 * Small string helpers.
 */
public final class StringUtility {

    private StringUtility() {
    }

    /** True for null, for an empty string and for JSONObject.NULL (whose toString is "null"). */
    public static boolean isNullOrEmpty(Object value) {
        if (value == null || value == org.json.JSONObject.NULL) {
            return true;
        }
        return value.toString().length() == 0;
    }

    /** Joins a directory path and a file name with exactly one separator. */
    public static String stringByAddingPathComponent(String path, String component) {
        if (isNullOrEmpty(path)) {
            return component;
        }
        if (isNullOrEmpty(component)) {
            return path;
        }
        boolean endsWithSeparator = path.endsWith(File.separator);
        boolean startsWithSeparator = component.startsWith(File.separator);
        if (endsWithSeparator && startsWithSeparator) {
            return path + component.substring(1);
        }
        if (endsWithSeparator || startsWithSeparator) {
            return path + component;
        }
        return path + File.separator + component;
    }

    /** Formats the number with the singular format when it is 1, otherwise with the plural format. */
    public static String getFormattedStringForPluralNumbers(long number, String singularFormat, String pluralFormat) {
        return String.format(number == 1 ? singularFormat : pluralFormat, number);
    }

    /** Returns the text without trailing whitespace, keeping its spans. */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }
        int end = source.length();
        while (end > 0 && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }
        return new SpannableStringBuilder(source, 0, end);
    }
}
