/*
 * Converts between strings and Date objects using formatters shared through DateUtility. Each
 * formatter's time zone is state on a shared object, so most uses lock the formatter while setting
 * the zone and then parsing or formatting. getDate tries the hub date-time format first, then the
 * zulu format for UTC input, then the date-only format, and logs when all of them fail. The two
 * format methods write the hub and date-only formats, and the constructor resets the shared
 * formatters to UTC.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SyncDateHelper {
    private static final String TAG = SyncDateHelper.class.getSimpleName();

    SyncDateHelper() {
        initHubDateFormatter();
    }

    /**
     * Returns null for null input, and a null zone means UTC for both the date-time and the
     * date-only attempt. The hub formatter lock is held across setTimeZone and parse, so no other
     * thread can change the zone between the two calls.
     */
    public static Date getDate(String stringValue, TimeZone inTimeZone) {
        Date toReturn = null;
        if (stringValue == null) {
            return null;
        }

        synchronized (DateUtility.HUB_DATE_FORMATTER) {
            TimeZone zone = inTimeZone == null ? DateFormatterConstants.UTC_TZ : inTimeZone;
            DateUtility.HUB_DATE_FORMATTER.setTimeZone(zone);

            toReturn = parseDateTimeString(stringValue, DateUtility.HUB_DATE_FORMATTER);
        }

        // Fall back to a date-only value when no time part could be parsed
        if (toReturn == null) {
            toReturn = parseDateOnlyString(stringValue, inTimeZone);
        }

        if (toReturn == null) {
            CCLogger.error(TAG, "getDate: failed to parse string to date.  string= " + stringValue);
        }

        return toReturn;
    }

    /**
     * The window is half-open: a utc equal to start is inside, and a utc equal to end is outside.
     * Both bounds must parse, because getDate returns null otherwise.
     */
    public static boolean isTimeWithinWindow(long utc, String start, String end, TimeZone tz) {
        return utc >= getDate(start, tz).getTime() && utc < getDate(end, tz).getTime();
    }

    private static Date parseDateTimeString(String dateTimeString, SimpleDateFormat formatter) {
        Date zuluDate = null;

        if (dateTimeString == null)
            return null;

        try {
            zuluDate = formatter.parse(dateTimeString);
        } catch (ParseException e) {
            // The zulu format is tried only when the formatter's zone equals UTC. In getDate that
            // happens when the caller passed null or a UTC zone.
            if (formatter.getTimeZone().equals(DateFormatterConstants.UTC_TZ)) {
                SimpleDateFormat zuluFormatter = DateUtility.ZULU_DATE_FORMATTER;
                try {
                    zuluFormatter.setTimeZone(formatter.getTimeZone());
                    zuluDate = zuluFormatter.parse(dateTimeString);
                } catch (ParseException e1) {
                }
            }
        }

        return zuluDate;
    }

    /**
     * Defaults a null zone to UTC and parses under the formatter lock. On a ParseException it logs
     * and returns null, so getDate can report the overall failure.
     */
    private static Date parseDateOnlyString(String dateOnlyString, TimeZone tz) {
        Date returnDate;
        SimpleDateFormat formatter = DateUtility.DATE_ONLY_FORMATTER_DB;

        if (dateOnlyString == null)
            return null;

        if (tz == null) {
            tz = DateFormatterConstants.UTC_TZ;
        }
        returnDate = null;
        synchronized (DateUtility.DATE_ONLY_FORMATTER_DB) {
            try {
                formatter.setTimeZone(tz);
                returnDate = formatter.parse(dateOnlyString);
            } catch (ParseException e) {
                CCLogger.error(TAG, "parseDateTimeString", String.format(
                        "Error [dateTimeString=%s, Error message = %s", dateOnlyString,
                        e.getLocalizedMessage()), e);
            }
        }
        return returnDate;
    }

    /**
     * A null zone defaults to UTC. The lock ensures this call formats with the zone it just set.
     */
    protected static String formatForDB(Date value, TimeZone tz) {
        String formattedDate;

        if (tz == null) {
            tz = DateFormatterConstants.UTC_TZ;
        }

        synchronized (DateUtility.HUB_DATE_FORMATTER) {
            DateUtility.HUB_DATE_FORMATTER.setTimeZone(tz);
            formattedDate = DateUtility.HUB_DATE_FORMATTER.format(value);
        }
        return formattedDate;
    }

    /**
     * Unlike formatForDB, this always uses the device default zone. It leaves the shared date-only
     * formatter in that zone, so any later caller that does not set a zone inherits it.
     */
    protected String formatForDbDateOnly(Date value) {
        SimpleDateFormat formatter = DateUtility.DATE_ONLY_FORMATTER_DB;
        String formattedDate;
        synchronized (DateUtility.DATE_ONLY_FORMATTER_DB) {
            formatter.setTimeZone(TimeZone.getDefault());
            formattedDate = formatter.format(value);
        }
        return formattedDate;
    }

    /**
     * Called from the constructor to put the three shared formatters back to UTC. Each formatter's
     * zone is checked first and set only when it differs.
     */
    private void initHubDateFormatter() {
        TimeZone tz = DateFormatterConstants.UTC_TZ;
        if (!DateUtility.HUB_DATE_FORMATTER.getTimeZone().equals(tz)) {
            synchronized (DateUtility.HUB_DATE_FORMATTER) {
                DateUtility.HUB_DATE_FORMATTER.setTimeZone(tz);
            }
        }

        if (!DateUtility.DATE_ONLY_FORMATTER_DB.getTimeZone().equals(tz)) {
            synchronized (DateUtility.DATE_ONLY_FORMATTER_DB) {
                DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone(tz);
            }
        }

        if (!DateUtility.ISO8601_FULL_FORMATTER.getTimeZone().equals(tz)) {
            synchronized (this) {
                DateUtility.ISO8601_FULL_FORMATTER.setTimeZone(tz);
            }
        }
    }
}
