package com.pelnenix.util;

import java.text.DecimalFormat;

/**
 * Number display formats.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /** One decimal place at most: 4 gives "4", 3.456 gives "3.5". */
    public static String formatFloat(double value) {
        return new DecimalFormat("0.#").format(value);
    }
}
