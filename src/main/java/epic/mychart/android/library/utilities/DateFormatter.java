/*
 * Converts between Date values and text. Parsing tries a fixed list of strict patterns in turn and
 * returns the first that fits. Formatting uses either the device's own date and time settings or
 * the server's pattern. The ISO parser falls back to the plain server patterns, so text without a
 * zone is read in the device's time zone. A new SimpleDateFormat is built on every call, so no
 * formatter is shared between threads.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    /**
     * Order matters: parse accepts a match at the start of the text, so the full date-time form
     * must come before the bare date. The first entry is also the form written for SERVER_DATE.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy"};

    private DateFormatter() {
    }

    public enum Format {
        /**
         * "yyyy-MM-ddTHH:mm:ss[.SSS]" with a zone offset ("Z" or "+hh:mm"); without one the device zone is meant.
         */
        ISO_8601
    }

    public static Date parseFormattedDate(String text, Format format) {
        if (text == null) {
            return null;
        }
        // The form with fractional seconds is tried before the plain one, and XXX accepts Z or an
        // offset such as +05:30. Strict mode makes out-of-range fields such as month 13 fail
        // instead of rolling over.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            SimpleDateFormat isoFormat = new SimpleDateFormat(pattern, Locale.US);
            isoFormat.setLenient(false);
            try {
                return isoFormat.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        // Text with no zone offset reaches the server patterns and is read in the device's time
        // zone.
        return parseDate(text);
    }

    /**
     * SERVER_DATE is the form the server reads and writes; DATE the short date shown to the user.
     */
    public enum DateFormatType {
        DATE,
        SERVER_DATE
    }

    /**
     * TIME is the time of day; RELATIVE the day relative to today ("Today", "Tomorrow", ...).
     */
    public enum Style {
        TIME,
        RELATIVE
    }

    /**
     * The date in the device's short date format; "" for no date.
     */
    public static String formatDate(Context context, Date date) {
        return date == null ? "" : android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    public static String formatDate(Context context, Date date, DateFormatType type) {
        if (type == DateFormatType.SERVER_DATE) {
            // The server form is local time without a zone offset. A null date gives null here,
            // not the empty string the display forms return.
            return date == null ? null : new SimpleDateFormat(PATTERNS[0], Locale.US).format(date);
        }
        return formatDate(context, date);
    }

    /**
     * The time of day in the device's format; "" for no date.
     */
    public static String format(Context context, Date date, Style style) {
        if (style == Style.RELATIVE && date != null) {
            // Day resolution yields words such as Today or Yesterday rather than hours. A null
            // date falls through to the empty string.
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        }
        // Follows the device's 12- or 24-hour setting.
        return date == null ? "" : android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Reads a server date (ISO "yyyy-MM-dd[THH:mm:ss]" or "MM/dd/yyyy"); null when it is none of them.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects values such as day 32 instead of carrying them into the next
            // month. When every pattern fails, the result is null.
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static Date parseDate(String text, DateFormatType type) {
        return parseDate(text);
    }

    /**
     * Sets the calendar to the start of its day.
     */
    public static void clearTime(Calendar calendar) {
        // HOUR_OF_DAY is used so the AM/PM field does not matter. The calendar passed in is
        // changed in place, keeping its date and zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static boolean isToday(Date date) {
        // The date must not be null, and today is judged in the device's time zone.
        return DateUtils.isToday(date.getTime());
    }
}
