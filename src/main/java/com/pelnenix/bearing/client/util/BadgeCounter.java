package com.pelnenix.bearing.client.util;

/**
 * Text of a count badge: the count itself up to 99, "99+" above, "0" for no items (callers
 * hide the badge for "0").
 */
public class BadgeCounter {

    public static final int MAX_COUNT = 99;

    public static String getCountString(int count) {
        if (count <= 0) {
            return "0";
        }
        return count > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(count);
    }
}
