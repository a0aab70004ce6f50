package com.pelnenix.util;

import java.util.Locale;

/**
 * The hub environment the build talks to (R.string.cc_environment).
 */
public enum Environment {
    DEVELOPMENT,
    QA,
    PRODUCTION;

    /**
     * Reads "development"/"dev" and "qa" in any case;
     * anything else is PRODUCTION.
     */
    public static Environment fromString(String value) {
        if (value == null) {
            return PRODUCTION;
        }
        String v = value.trim().toLowerCase(Locale.US);
        if (v.equals("development") || v.equals("dev")) {
            return DEVELOPMENT;
        }
        if (v.equals("qa")) {
            return QA;
        }
        return PRODUCTION;
    }
}
