/*
 * Static helpers that turn phone numbers, millisecond durations and Joda DateTimes into display
 * strings and parse the date format used in data.
 */
package ca.valdelix.android.phoneportal.util;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class StringFormatUtil {
    private static String TAG = StringFormatUtil.class.getSimpleName();
    /**
     * Format of incoming date strings, read by parseDate.
     */
    static final DateTimeFormatter DATA_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter FULL_DATE_TIME_FORMAT = DateTimeFormat.forPattern("MMMM d',' y 'at' h:mma");
    static final DateTimeFormatter HOUR_DATE_TIME_FORMAT = DateTimeFormat.forPattern("h:mma");

    private StringFormatUtil() {
    }

    /**
     * Splits after the third and sixth characters; "2125550123" gives "212-555-0123". Input
     * shorter than six characters throws, and any extra characters stay in the last group.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        String areaCode = phoneNumber.substring(0, 3);
        String exchange = phoneNumber.substring(3, 6);
        String line = phoneNumber.substring(6);

        return areaCode
                + "-"
                + exchange
                + "-"
                + line;
    }

    public static String formatDuration(int durationMs) {
        return formatDuration((long) durationMs);
    }

    /**
     * Example: 125400 ms gives 2 minutes and floor(125.4 % 60) = 5 seconds, so "2:05"; minutes
     * never roll over into hours, so 3600000 ms gives "60:00".
     */
    public static String formatDuration(long durationMs) {
        long minutes = durationMs / 60000L;
        long seconds = (long) Math.floor(durationMs / 1000.0 % 60.0);

        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }

    public static String formatRelativeDate(DateTime date) {
        String relativeDate;

        // Counts calendar days, so yesterday at 23:59 seen at 00:01 today is 1; a future date
        // gives a negative count and falls to the full format.
        long daysAgo = daysBetween(date, DateTime.now());
        if (daysAgo == 0) {
            relativeDate = "Today at " + date.toString(HOUR_DATE_TIME_FORMAT);
        } else if (daysAgo == 1) {
            relativeDate = "Yesterday at " + date.toString(HOUR_DATE_TIME_FORMAT);
        } else if (daysAgo < 7) {
            relativeDate = date.toString(FULL_DATE_TIME_FORMAT);
        } else {
            relativeDate = date.toString(FULL_DATE_TIME_FORMAT);
        }

        return relativeDate;
    }

    public static long daysBetween(DateTime start, DateTime end) {
        // Time of day is dropped before counting, so only the dates matter.
        return Days.daysBetween(start.toLocalDate(), end.toLocalDate()).getDays();
    }
    
    public static DateTime parseDate(String dateString) {
        // Joda throws IllegalArgumentException when the string does not match "yyyy-MM-dd HH:mm".
        return DATA_DATE_FORMAT.parseDateTime(dateString);
    }
}
