package com.pelnenix.util;

/**
 * Conversions between JSON/column names and Java property names.
 */
public final class JSONStringUtility {

    private JSONStringUtility() {
    }

    /** "start_datetime" gives "startDatetime"; the first letter stays as it is. */
    public static String camelizeString(String underscored) {
        if (underscored == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(underscored.length());
        boolean upper = false;
        for (int i = 0; i < underscored.length(); i++) {
            char c = underscored.charAt(i);
            if (c == '_') {
                upper = out.length() > 0;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }
}
