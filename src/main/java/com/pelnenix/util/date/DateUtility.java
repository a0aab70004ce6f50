package com.pelnenix.util.date;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and display. The shared formatters are not thread-safe: callers that change their
 * time zone synchronize on them (see SyncDateHelper).
 */
public final class DateUtility {

    private static final String TAG = DateUtility.class.getSimpleName();

    public static final SimpleDateFormat HUB_DATE_FORMATTER = utc(DateFormatterConstants.HUB_DATE_PATTERN);
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = utc("yyyy-MM-dd");
    public static final SimpleDateFormat ISO8601_FULL_FORMATTER = utc("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    public static final SimpleDateFormat ZULU_DATE_FORMATTER = utc(DateFormatterConstants.ZULU_DATE_PATTERN);

    /** Creation dates of notifications older than a day: "Mar 5". */
    public static final SimpleDateFormat PATTERN_NOTIFICATION_ELAPSED_TIME = new SimpleDateFormat("MMM d", Locale.getDefault());

    /** HTTP "Date" headers: "Sat, 05 Mar 2016 23:30:00 GMT". */
    private static final String HTTP_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private DateUtility() {
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(DateFormatterConstants.UTC_TZ);
        return format;
    }

    /** Parses an HTTP date header, or a hub/Zulu date; null when none matches. */
    public static Date stringToDate(String value) {
        if (value == null) {
            return null;
        }
        String[] patterns = {HTTP_DATE_PATTERN, DateFormatterConstants.ZULU_DATE_PATTERN, DateFormatterConstants.HUB_DATE_PATTERN};
        for (String pattern : patterns) {
            try {
                return utc(pattern).parse(value);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        CCLogger.warn(TAG, "stringToDate", "unparsable date " + value);
        return null;
    }

    /** The date as a UTC Zulu timestamp for "since" query parameters; null for null. */
    public static String formatDatetimeForRESTURL(Date date) {
        return date == null ? null : utc(DateFormatterConstants.ZULU_DATE_PATTERN).format(date);
    }

    /** Re-formats a database date string ("yyyy-MM-dd HH:mm:ss.SSS", taken in the formatter's zone). */
    public static String formattedStringForDateStringUsingFormat(String dateString, SimpleDateFormat format) {
        if (StringUtility.isNullOrEmpty(dateString)) {
            return "";
        }
        SimpleDateFormat parser = new SimpleDateFormat(DateFormatterConstants.HUB_DATE_PATTERN, Locale.US);
        parser.setTimeZone(format.getTimeZone());
        try {
            return format.format(parser.parse(dateString));
        } catch (ParseException e) {
            CCLogger.warn(TAG, "formattedStringForDateStringUsingFormat", "unparsable date " + dateString);
            return dateString;
        }
    }

    /** Whole minutes from the second date to the first (positive when the first is later). */
    public static int differenceInMinutes(Date later, Date earlier) {
        if (later == null || earlier == null) {
            return 0;
        }
        return (int) ((later.getTime() - earlier.getTime()) / 60000L);
    }

    /** The last millisecond of the date's day in the time zone. */
    public static Date endOfDay(Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /** True when both calendars are set and fall on the same day; false when either is null. */
    public static boolean isSameDay(Calendar a, Calendar b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar other = Calendar.getInstance(a.getTimeZone());
        other.setTimeInMillis(b.getTimeInMillis());
        return a.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /** The time of day in the device's short time style ("10:30 AM"), in the time zone. */
    public static String formatTimeOnly(Date date, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    /**
     * "Sat, Mar 5, 10:00 AM - 11:00 AM" (the day only when includeDate); an end on another day
     * carries its own day. Empty without a start.
     */
    public static String formatDisplayableStartAndEndDate(Date start, Date end, TimeZone timeZone, boolean includeDate) {
        if (start == null) {
            return "";
        }
        SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        if (timeZone != null) {
            day.setTimeZone(timeZone);
        }
        StringBuilder text = new StringBuilder();
        if (includeDate) {
            text.append(day.format(start)).append(", ");
        }
        text.append(formatTimeOnly(start, timeZone));
        if (end != null) {
            text.append(" - ");
            Calendar startDay = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
            startDay.setTime(start);
            Calendar endDay = Calendar.getInstance(startDay.getTimeZone());
            endDay.setTime(end);
            if (!isSameDay(startDay, endDay)) {
                text.append(day.format(end)).append(", ");
            }
            text.append(formatTimeOnly(end, timeZone));
        }
        return text.toString();
    }

    /**
     * The given day at the current time of day rounded up to the next quarter hour, in the time
     * zone: a default start for a new appointment.
     */
    public static Date getCustomActivityStartDateTime(Date day, TimeZone timeZone) {
        if (day == null) {
            return null;
        }
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        Calendar now = Calendar.getInstance(zone);
        Calendar result = Calendar.getInstance(zone);
        result.setTime(day);
        result.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        int remainder = result.get(Calendar.MINUTE) % 15;
        if (remainder != 0) {
            result.add(Calendar.MINUTE, 15 - remainder);
        }
        return result.getTime();
    }

    /** "moments ago", "5 mins ago", "3 hours ago", or the date for anything older than a day. */
    public static String getElapsedTimeInSmartFormat(Date date) {
        if (date == null) {
            return "";
        }
        Context context = ApplicationDelegate.getContext();
        long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000L);
        if (seconds < 60) {
            return context.getString(R.string.notification_moments_ago);
        } else if (seconds < 3600) {
            return StringUtility.getFormattedStringForPluralNumbers(seconds / 60,
                    context.getString(R.string.notification_mins_elapsed_format_singular),
                    context.getString(R.string.notification_mins_elapsed_format_plural));
        } else if (seconds < 86400) {
            return StringUtility.getFormattedStringForPluralNumbers(seconds / 3600,
                    context.getString(R.string.notification_hours_elapsed_format_singular),
                    context.getString(R.string.notification_hours_elapsed_format_plural));
        }
        synchronized (PATTERN_NOTIFICATION_ELAPSED_TIME) {
            return PATTERN_NOTIFICATION_ELAPSED_TIME.format(date);
        }
    }
}
