package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Shared date constants.
 */
public final class DateFormatterConstants {

    public static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");

    /** Dates in the databases and in hub payloads: "2016-03-05 23:30:00.000". */
    public static final String HUB_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /** UTC timestamps the hub returns for created/updated items: "2016-03-05T23:30:00Z". */
    public static final String ZULU_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private DateFormatterConstants() {
    }
}
